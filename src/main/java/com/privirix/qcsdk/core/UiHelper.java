/*
 * Static UI helpers for the SDK, built around two shared fields: the Application used for strings
 * and toasts, and a list of open activities whose last element is taken as the top one. Most
 * methods post their work to the main looper, so they can be called from any thread, and they run
 * later rather than at once. Dialogs, loading overlays and the logout-and-close flow all act on
 * the activity returned by getTopActivity. Toasts and string lookups rely only on the application
 * field, which must be set before any of them are used.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.privirix.qcsdk.abroad.QCPlatformEx;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * UI 辅助工具类，封装常用的界面显示与交互操作，
 * 包括提示框、确认框、全屏模式切换、WebView 打开及 Activity 栈管理等。
 */
public final class UiHelper {

    /**
     * Must be assigned before getString, getAppId, openWebView or any toast method is called,
     * since each one dereferences it.
     */
    public static Application application = null;

    /**
     * Ordered list of open activities; the last entry counts as the top activity, and
     * finishAllActivities empties it.
     */
    public static ArrayList<Activity> activityStack = new ArrayList<>();

    public static String getString(int resId) {
        return application.getApplicationContext().getString(resId);
    }

    public static String getAppId() {
        // getStringByName falls back to the name itself, so this returns "privirix_app_id" when no
        // such string resource exists.
        String appId = getStringByName(application.getApplicationContext(), "privirix_app_id");
        assert appId != null;
        return appId;
    }

    public static void dismissTopOverlay() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getTopActivity();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).hideLoading();
                }
            }
        });
    }

    public static void showTopOverlay() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getTopActivity();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /* ========== 公共方法 ========== */

    /**
     * 设置为全屏沉浸模式
     */
    public static void setImmersiveMode(Activity activity) {
        // For API levels 12 to 18 the navigation and status bars are hidden without the sticky
        // immersive flag; level 11 and below is left untouched.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = activity.getWindow().getDecorView();
            // The LAYOUT flags let content extend under the system bars so the layout does not
            // resize when they show, and IMMERSIVE_STICKY lets the bars hide again on their own
            // after a swipe reveals them.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static void showAlert(String message) {
        showDialog(message, 0, getTopActivity());
    }

    /**
     * 显示弹窗
     * @param message 消息
     * @param type 0 不设置确认按钮；1 确认时登出当前帐号并关闭所有界面；2 确认时关闭所有界面
     * @param activity 所属Activity
     */
    public static void showDialog(final String message, final int type, final Activity activity) {
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null activity first falls back to the game's main activity; if that is also
                // null, the message becomes a long toast at the screen center.
                Activity a = activity;
                if (a == null) {
                    a = QCPlatformEx.getInstance().getGameMainActivity();
                }
                if (a == null) {
                    UiHelper.runOnMainThread(new ToastRunnable(message, true, Gravity.CENTER));
                    return;
                }

                // The top activity's loading view is hidden in preference to the target's, so a
                // spinner on a newer screen does not stay over the dialog.
                Activity top = getTopActivity();
                if (top instanceof BaseActivity) {
                    ((BaseActivity) top).hideLoading();
                } else if (a instanceof BaseActivity) {
                    ((BaseActivity) a).hideLoading();
                }

                MessageDialog dialog = MessageDialog.create(a, null, message);
                // Type 0, or any other value apart from 1 and 2, adds no confirm button; 2 closes
                // every tracked activity on confirm, and 1 logs the session out first and then
                // closes them.
                if (type == 2) {
                    dialog.setConfirm(getString(R.string.qc_btn_confirm), new Runnable() {
                        @Override
                        public void run() {
                            finishAllActivities();
                        }
                    });
                } else if (type == 1) {
                    dialog.setConfirm(getString(R.string.qc_btn_confirm), new Runnable() {
                        @Override
                        public void run() {
                            Session.instance.logout();
                            finishAllActivities();
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    /**
     * 获取当前系统语言（返回格式如 "zh-cn"、"zh-tw"、"en-us"）
     */
    public static String getLocaleCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The results are matched case by case: zh_CN gives "zh-cn"; zh with TW, HK, MO or SG
        // gives "zh-tw"; any other pair, such as zh_US or fr_FR, gives "en-us".
        if (language.equals("zh") && country.equals("CN")) {
            return "zh-cn";
        } else if (language.equals("zh") && (country.equals("TW") || country.equals("HK") || country.equals("MO") || country.equals("SG"))) {
            return "zh-tw";
        } else {
            return "en-us";
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // A new Handler on the main looper is made for each call, and post always queues the task,
        // so it runs later even when the caller is already on the main thread.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(runnable);
    }

    public static void finishAllActivities() {
        for (Activity activity : activityStack) {
            // Activities already finishing are skipped so finish and the transition override are
            // not applied twice.
            if (activity.isFinishing()) {
                continue;
            }
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).hideLoading();
            }
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
        // The list is cleared after the loop, so getTopActivity returns null until new activities
        // are added.
        activityStack.clear();
    }

    public static void openWebView(String url, String title, Activity activity) {
        // The intent is built with the application context but started from the given activity on
        // its UI thread, with url and title passed as extras.
        Intent intent = new Intent(application.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.runOnUiThread(new StartActivityTask(activity, intent));
    }

    public static void startActivity(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        activity.runOnUiThread(new StartActivityTask(activity, intent));
    }


    public static void showShortToast(final int msgId) {
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application.getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showShortToast(final String message) {
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String message, final boolean longDuration) {
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application.getApplicationContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final int messageId, final boolean longDuration) {
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application.getApplicationContext(), messageId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static Activity getTopActivity() {
        // With no tracked activities this returns null, which callers such as showAlert then pass
        // on as their target activity.
        if (activityStack.isEmpty()) {
            return null;
        } else {
            return activityStack.get(activityStack.size() - 1);
        }
    }

    public static void startIntentOnUi(Activity activity, Intent intent) {
        activity.runOnUiThread(new StartActivityTask(activity, intent));
    }

    public static String getStringByName(Context context, String stringName) {
        // getIdentifier returns 0 when no string resource has this name; in that case the name
        // itself is returned instead of null.
        int id = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        if (id != 0) {
            return context.getString(id);
        }
        return stringName;
    }

    /**
     * The application's meta-data value for name from the manifest, as a string; null when absent.
     */
    public static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Any meta-data type is turned into text with toString, so an integer entry of 123
            // comes back as "123".
            if (metaData != null && metaData.get(name) != null) {
                return metaData.get(name).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
