/*
 * Static entry points that let the game's script layer reach Android and SDK features: device and
 * network queries, vibration, toasts, native dialogs, mail and store intents, sign-in, purchases,
 * achievements, leaderboards and local notifications. Most methods fetch the current
 * Cocos2dxActivity from Cocos2dxHelper and then either answer at once or post a Runnable, to the
 * UI thread for widgets and most SDK calls, or to the GL thread, where the native Lua callbacks
 * are made. SDK work is not done here: it is forwarded to SdkMgr by delegate class name and method
 * name, to the channel delegate by method name alone, or to ToolUtil. Lua callbacks arrive as
 * integer handles that are called and then released through the native methods, and the dialog
 * code releases each handle once it can no longer be called.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ChannelDelegate;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import sdk.SdkMgr;

/**
 * Holds no instance state, only the log tag, so every method is static and needs nothing beyond an
 * activity that Cocos2dxHelper can return.
 */
public class Cocos2dxLuaJavaBridge
{
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    /*
     * @param handler lua code id
     * @return result
     *  */
    public native static int callLuaFunctionWithString(int handler, String value);

    /**
     * Implemented in native code; it calls a Lua global function by name with one string argument.
     */
    public native static int callLuaGlobalFunctionWithString(String functionName, String value);

    /**
     * @param handler
     *            lua code id
     */
    public static native int retainLuaFunction(int handler);

    /**
     * Counterpart of retainLuaFunction; nativeConfirm and nativeAlert call it on the GL thread
     * after a handle's last use.
     */
    public static native int releaseLuaFunction(int handler);

    public static void onEvent(final String eventId, final String paramString)
    {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });

    }

    /**
     * Posts to the GL thread rather than the UI thread; SdkMgr.invokeDelegate takes the delegate
     * class name, the method name and an argument array.
     */
    public static void trackAFCustomEvent(final String eventName, final String paramName, final String paramValue)
    {
        Log.d(TAG, "trackAFCustomEvent: eventName = " + eventName + ", paramName = " + paramName + ", paramValue = " + paramValue);
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The array order eventName, paramName, paramValue must match the parameter order
                // of the delegate's trackCustomEvent method.
                SdkMgr.invokeDelegate("com.appsflyer.AppsflyerDelegate", "trackCustomEvent", new Object[]{eventName, paramName, paramValue});
            }
        });
    }

    public static void batchQuerySkuPrice(final String skuStr, final String accountInfo)
    {
        Log.d(TAG, "batchQuerySkuPrice(): skuStr = " + skuStr + ", accountInfo = " + accountInfo);
        // Unlike the variant below, this reaches SdkMgr directly on whichever thread the caller is
        // on.
        SdkMgr.batchQuerySkuPrice(skuStr, accountInfo);
    }

    public static void batchQuerySkuPriceViaMyCard(final String skuStr, final String accountInfo)
    {
        Log.d(TAG, "batchQuerySkuPriceViaMyCard(): skuStr = " + skuStr + ", accountInfo = " + accountInfo);
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The two strings go in the same order as in batchQuerySkuPrice, but to a named
                // delegate and on the UI thread.
                SdkMgr.invokeDelegate("com.mycard.MyCardDelegate", "batchQuerySkuPrice", new Object[]{skuStr, accountInfo});
            }
        });
    }

    // 震动
    public static void vibrate(final float time)
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Vibrator vibrator = (Vibrator) Cocos2dxHelper.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    // The cast drops the fraction, so a time of 250.7 gives a 250 ms vibration,
                    // since Vibrator.vibrate takes milliseconds. Any failure, such as a null
                    // service when the device has no vibrator, is printed and ignored.
                    vibrator.vibrate((int) time);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    // 取消震动
    public static void cancelVibrate()
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Vibrator vibrator = (Vibrator) Cocos2dxHelper.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    // Stops a vibration that is still running; with nothing running there is
                    // nothing to stop, and any failure is printed and ignored.
                    vibrator.cancel();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean isWifiConnected()
    {
        Context context = Cocos2dxHelper.getActivity();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null when the device has no network of that type, so a device
        // without Wi-Fi reads as not connected instead of throwing.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null)
        {
            return networkInfo.isConnected();
        }
        else
        {
            return false;
        }
    }

    public static boolean isMobileConnected()
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same rule as isWifiConnected, for the mobile data network: no such network gives false.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null)
        {
            return networkInfo.isConnected();
        }
        else
        {
            return false;
        }
    }

    // 显示东东
    public static void showToast(final String msg)
    {
        Log.d(TAG, "showToast");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the application context and the short duration; the call is posted because
                // a Toast must be made on a thread with a Looper.
                Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 退出游戏
    public static void exitSystem()
    {
        Log.d(TAG, "exitSystem");
        // Exit goes through SdkMgr, so the SDK side gets to act first; simpleExitSystem below
        // skips it and calls ToolUtil directly.
        SdkMgr.exitSystem();

    }

    public static void simpleExitSystem()
    {
        ToolUtil.exitSystem();
    }

    public static String getSysLang()
    {
        Log.d(TAG, "getSysLang");
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        Locale currentLocale = activity.getResources().getConfiguration().locale;

        String language = currentLocale.getLanguage();
        String country = currentLocale.getCountry();
        // Hong Kong and Taiwan map to "tw" whatever the language, so zh-TW and zh-HK both give
        // "tw", while zh-CN gives "zh" and en-US gives "en". Locale stores country codes in upper
        // case, which matches the literals compared here.
        if (country.equals("HK") || country.equals("TW"))
            return "tw";

        return language;
    }

    private static String loadFileAsString(String filepath) throws Exception
    {
        FileReader reader = new FileReader(filepath);
        String ret = loadReaderAsString(reader);
        reader.close();
        return ret;
    }

    private static String loadReaderAsString(Reader reader) throws Exception
    {
        StringBuilder content = new StringBuilder();

        final char[] tmp = new char[4096];
        int numRead;
        while ((numRead = reader.read(tmp)) >= 0)
        {
            content.append(tmp, 0, numRead);
        }

        return content.toString();
    }

    public static String getMacAddress()
    {
        return ToolUtil.getMacAddress();
    }

    public static String getIPAddress()
    {
        return ToolUtil.getIPAddress();
    }

    public static String getOSVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getMobileModel()
    {
        return android.os.Build.MODEL;
    }

    public static String getIMEI()
    {
        return ToolUtil.getIMEI();
    }

    public static String getNetMode()
    {
        int mode = ToolUtil.getNetworkClass();
        // The network class number is returned as a decimal string, so 3 becomes "3".
        return Integer.toString(mode);
    }

    public static String getBundleVersion()
    {
        return ToolUtil.GetBundleVersion();
    }

    public static String getScreenMetrics()
    {
        Point pt = ToolUtil.getScreenMetrics();
        // Height comes first: pt.y = 1920 and pt.x = 1080 give "1920*1080".
        return "" + pt.y + "*" + pt.x;
    }

    public static String getSimOperatorName()
    {
        return ToolUtil.getSimOperatorName();
    }

    public static void showGoogleLogin()
    {
        Log.d(TAG, "Lua request handle google login");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The channel delegate is addressed by method name alone; null means the method is
                // called with no arguments.
                SdkMgr.invokeChannelDelegate("handleSignIn", null);
            }
        });
    }

    public static void handleGoogleLogout()
    {
        Log.d(TAG, "Lua request handle google logout");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Sign-out goes to the same channel delegate as sign-in, on the UI thread.
                SdkMgr.invokeChannelDelegate("signOut", null);
            }
        });
    }

    public static void handleFacebookLogin()
    {
        Log.d(TAG, "Lua request handle facebook login");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Facebook calls name their delegate class explicitly, unlike the channel calls
                // above.
                SdkMgr.invokeDelegate("com.privirix.facebook.FacebookDelegate", "handleLoginRequest", null);
            }
        });
    }

    public static void handleFacebookLogout()
    {
        Log.d(TAG, "Lua request handle facebook logout");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkMgr.invokeDelegate("com.privirix.facebook.FacebookDelegate", "logout", null);
            }
        });
    }

    public static void handleAmazonLogout()
    {
        Log.d(TAG, "Lua request handle amazon logout");

        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Goes through the channel delegate's "logout" method, not a named Amazon class.
                SdkMgr.invokeChannelDelegate("logout", null);
            }
        });
    }

    public static void notifySdkInitOk(final String channel, final int debugMode)
    {
        Log.d(TAG, String.format("Lua sdk init ok. platform = %s,  debugMode = %d", channel, debugMode));

        // Only the value 1 turns debug mode on; 0, 2 or any other value turns it off. The flag is
        // set before SdkMgr.onLuaSdkInit runs, so that init already sees the new mode.
        Cocos2dxActivity.setDebugMode(debugMode == 1);
        SdkMgr.onLuaSdkInit(channel);
    }

    public static void buyPurchaseViaGoogle(final String sku, final String accountInfo)
    {
        Log.d(TAG, "buyPurchaseViaGoogle: " + "sku = " + sku + "accountInfo = " + accountInfo);
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // This map has only the keys "sku" and "accountInfo", unlike buyPurchase, which
                // sends "account", "role", "server", "platform" and "sku" to the same
                // SdkMgr.purchase.
                Map<String, String> args = new HashMap<String, String>();
                args.put("sku", sku);
                args.put("accountInfo", accountInfo);
                SdkMgr.purchase(args);
            }
        });
    }

    public static void buyPurchaseViaMyCard(final String sku, final String price, final String account, final String role, final String server, final String platform)
    {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The six strings go as one array, in the order the delegate's purchase method
                // takes them; none is logged here.
                SdkMgr.invokeDelegate("com.mycard.MyCardDelegate", "purchase", new Object[]{sku, price, account, role, server, platform});
            }
        });
    }

    public static void buyPurchaseViaBluePay(final String sku, final String price, final String account, final String serverId, final String platform)
    {
        Log.d(TAG, "buyPurchaseViaBluePay: " + "sku = " + sku + "price = " + price + "accountInfo = " + account + "serverId = " + serverId + "platform = " + platform);
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Same pattern with five strings; the array order must match the delegate's
                // purchase parameters.
                SdkMgr.invokeDelegate("com.bluepay.BluePayDelegate", "purchase", new Object[]{sku, price, account, serverId, platform});
            }
        });
    }

    public static void buyPurchaseViaMOL(final String sku, final String account, final String serverId, final String platform, final String currencyName, final float currencyRate)
    {
        Log.d(TAG, "buyPurchaseViaMOL: sku = " + sku + ", account = " + account + ", serverId = " + serverId
                + ", platform = " + platform + ", currencyName = " + currencyName + ", currencyRate = " + currencyRate);
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // currencyRate is autoboxed to a Float inside the array, so the delegate receives
                // a Float object, not a primitive.
                SdkMgr.invokeDelegate("com.mol.MOLDelegate", "purchase", new Object[]{sku, account, serverId, platform, currencyName, currencyRate});
            }
        });
    }

    public static void luaAndroidLog(String info)
    {
        // Only logs; nothing is forwarded anywhere.
        Log.d(TAG, "luaAndroidLog():" + info);
    }

    public static void sendMailTo(final String email, final String title, final String body)
    {
        Log.d(TAG, String.format("email = %s, title = %s, body = %s", email, title, body));
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                // ACTION_SEND with type text/plain lets any app that takes plain text answer.
                // EXTRA_EMAIL must be a String array, which is why the single address is wrapped.
                Intent data = new Intent(Intent.ACTION_SEND);
                data.setType("text/plain");
                data.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                data.putExtra(Intent.EXTRA_SUBJECT, title);
                data.putExtra(Intent.EXTRA_TEXT, body);
                // Started from the activity itself, so no NEW_TASK flag is needed, unlike
                // openLobiOfficialCommunity.
                activity.startActivity(data);
            }
        });
    }

    // 这个是添加极光定时通知用的的
    public static void setPushEvent(final String leftTime, final String title, final String content)
    {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The three values are sent as one JSON string such as
                    // {"title":"a","content":"b","leftTime":"60"}, with leftTime kept as a string.
                    // JSONObject.put declares JSONException, which the catch below handles along
                    // with any delegate failure.
                    JSONObject data = new JSONObject();
                    data.put("title", title);
                    data.put("content", content);
                    data.put("leftTime", leftTime);

                    SdkMgr.invokeDelegate("com.privirix.jpush.JPushDelegateHelper", "setLocalNotification", new Object[]{data.toString()});
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    // 清楚极光定时通知
    public static void clearPushEvent()
    {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Clears pending local notifications; null passes no arguments.
                SdkMgr.invokeDelegate("com.privirix.jpush.JPushDelegateHelper", "clearLocalNotifications", null);
            }
        });
    }

    public static void displayGoogleAchievements()
    {
        Log.d(TAG, "displayGoogleAchievements");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkMgr.invokeChannelDelegate("displayAchievements", null);
            }
        });
    }

    public static void incrementGoogleAchievement(final String achievementId, final int count, final int incremental)
    {
        Log.d(TAG, String.format("incrementGoogleAchievement():achievementId = %s, count = %d, incremental = %d", achievementId, count, incremental));
        // An incremental of 1 sends 1, and every other value sends 0, so 2 or -1 behave like 0.
        Boolean inc = (incremental == 1);
        // Called directly on the caller's thread, through a static ChannelDelegate method rather
        // than SdkMgr.
        ChannelDelegate.incrementAchievement(achievementId, count, inc ? 1 : 0);
    }

    public static void submitGoogleLeaderboardScore(String leaderboardId, int score)
    {
        Log.d(TAG, "submitGoogleLeaderboardScore():leaderboardId = %" + leaderboardId + ", score = " + score);
        // Like incrementGoogleAchievement, this is not posted to any thread.
        ChannelDelegate.submitLeaderboardScore(leaderboardId, score);
    }

    public static void displayGoogleLeaderboard(final String leaderboardId)
    {
        Log.d(TAG, "displayGoogleLeaderboard():leaderboardId = " + leaderboardId);
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The id is wrapped in a one-element array as the channel method's only argument.
                SdkMgr.invokeChannelDelegate("displayLeaderboard", new Object[]{leaderboardId});
            }
        });
    }

    public static void displayAllGoogleLeaderboards()
    {
        Log.d(TAG, "displayAllGoogleLeaderboards");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkMgr.invokeChannelDelegate("displayAllLeaderboards", null);
            }
        });
    }

    public static void displayAmazonAchievements()
    {
        Log.d(TAG, "displayAmazonAchievements");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Same channel method name as displayGoogleAchievements; the result depends on
                // which channel delegate SdkMgr resolves.
                SdkMgr.invokeChannelDelegate("displayAchievements", null);
            }
        });
    }

    public static void incrementAmazonAchievement(String achievementId, float progress)
    {
        Log.d(TAG, "incrementAmazonAchievement");
        // Not posted to the UI thread; progress is autoboxed to a Float in the argument array.
        SdkMgr.invokeChannelDelegate("incrementAchievement", new Object[]{achievementId, progress});
    }

    public static void displayAllAmazonLeaderboards()
    {
        Log.d(TAG, "displayAllAmazonLeaderboards");
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkMgr.invokeChannelDelegate("displayAllLeaderboards", null);
            }
        });
    }

    public static void displayAmazonLeaderboard(final String leaderboardId)
    {
        Log.d(TAG, "displayAmazonLeaderboard:leaderboardId = " + leaderboardId);
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkMgr.invokeChannelDelegate("displayLeaderboard", new Object[]{leaderboardId});
            }
        });
    }

    public static void submitAmazonLeaderboardScore(final String leaderboardId, final int score)
    {
        Log.d(TAG, "submitAmazonLeaderboardScore");
        // Shares ChannelDelegate.submitLeaderboardScore with submitGoogleLeaderboardScore, called
        // on the caller's thread.
        ChannelDelegate.submitLeaderboardScore(leaderboardId, score);
    }

    public static String getUniqueID()
    {
        return ToolUtil.getUniqueID();
    }

    public static String getOpenUDID()
    {
        return OpenUDID.getOpenUDIDInContext();
    }

    public static void showFBShareDialog(String title, String desc, String url, String imageUrl, int shareType)
    {
        // The imageUrl and shareType arguments are passed on but not logged.
        Log.d(TAG, String.format("showFBShareDialog():title = %s, desc = %s, url = %s", title, desc, url));
        // Called on the caller's thread; shareType is autoboxed to an Integer in the array.
        SdkMgr.invokeDelegate("com.privirix.facebook.FacebookDelegate", "showShareDialog", new Object[]{title, desc, url, imageUrl, shareType});
    }

    public static void buyPurchase(String sku, String account, String server, String platform)
    {
        // Both "account" and "role" are filled from the account argument; the map is sent on the
        // caller's thread.
        Map<String, String> args = new HashMap<String, String>();
        args.put("account", account);
        args.put("role", account);
        args.put("server", server);
        args.put("platform", platform);
        args.put("sku", sku);
        SdkMgr.purchase(args);
    }

    public static void startLevel(String param)
    {
    }

    public static void failLevel(String param)
    {
    }

    public static void finishLevel(String param)
    {
    }

    public static void showUCLogin(String canSdk)
    {
        // canSdk "1" switches account, and any other value, including "", opens a fresh login; a
        // null canSdk throws NullPointerException from equals.
        if (canSdk.equals("1"))
            SdkMgr.invokeChannelDelegate("switchAccount", null);
        else
            SdkMgr.invokeChannelDelegate("login", null);
    }

    public static void showChannelLogin()
    {
        SdkMgr.invokeChannelDelegate("login", null);
    }

    public static void onServerRechargeOk(String paySku, String payTime, int payId)
    {
        Log.d(TAG, "onServerRechargeOk: sku =" + paySku + ", serverTime = " + payTime + ", gem = " + payId);

        // payId is autoboxed to an Integer, and the three values are sent in the order sku, time,
        // id.
        SdkMgr.invokeChannelDelegate("onServerRechargeOk", new Object[]{paySku, payTime, payId});
    }

    /**
     * Shows a two-button native dialog. okFunc and cancelFunc are Lua function handles; whichever
     * button is pressed gets called with an empty string; both are released when the dialog closes.
     */
    public static void nativeConfirm(final String title, final String message, final String okText, final String cancelText, final int okFunc, final int cancelFunc)
    {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The title is a centered TextView at 20 sp passed as a custom title, rather than
                // the builder's plain title.
                TextView tv = new TextView(activity);
                tv.setText(title);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(20);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCustomTitle(tv);
                builder.setMessage(message);

                builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismissing first closes the dialog before the Lua handler runs on the
                        // other thread.
                        dialog.dismiss();

                        // Clicks arrive on the UI thread, while Lua handles are called and
                        // released on the GL thread.
                        activity.runOnGLThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(okFunc, "");
                                // Both handlers are released after the one call: the dialog is
                                // gone, so the other button's handler can no longer be called.
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(okFunc);
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(cancelFunc);
                            }
                        });
                    }
                });
                // Mirrors the positive button with the roles of the two handles swapped.
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        activity.runOnGLThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Same rule as the OK branch: call the Lua handler once on the GL
                                // thread, then release both so neither handle can be used again.
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(cancelFunc, "");
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(cancelFunc);
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(okFunc);
                            }
                        });

                    }
                });

                // Back closes the dialog without either button: neither handler is called, both
                // are released.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        activity.runOnGLThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(okFunc);
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(cancelFunc);
                            }
                        });
                    }
                });

                AlertDialog alertDialog = builder.create();
                // Only outside taps are blocked here.
                alertDialog.setCanceledOnTouchOutside(false);
                // A button press dismisses the dialog, and dismiss does not fire the cancel
                // listener, so each path releases the two handles once.
                alertDialog.show();

            }
        });

    }

    public static void nativeAlert(final String title, final String message, final String okText, final int okFunc)
    {
        Log.d(TAG, "nativeAlert: title = " + title + ", message = " + message + ", okText = " + okText);
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView tvTitle = new TextView(activity);
                tvTitle.setText(title);
                tvTitle.setGravity(Gravity.CENTER);
                tvTitle.setTextSize(20);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setCustomTitle(tvTitle);
                // With cancelable set to false, Back and outside taps cannot close the dialog, so
                // there is no cancel listener and OK is the only path that calls and releases
                // okFunc.
                builder.setCancelable(false);
                builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Same order as nativeConfirm: dismiss, then hop to the GL thread to call
                        // and release the handle.
                        dialog.dismiss();
                        activity.runOnGLThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(okFunc, "");
                                Cocos2dxLuaJavaBridge.releaseLuaFunction(okFunc);
                            }
                        });
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }

    public static String getBundleName()
    {
        return ToolUtil.GetBundleName();
    }

    public static String getBundleId()
    {
        return ToolUtil.GetBundleIdentifier();
    }

    public static void restartApp()
    {
        Log.d(TAG, "restartApp");

        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        // Delegates to the activity; nothing else is done here.
        activity.restartApp();
    }

    public static int getKeyboardHeight()
    {
        Log.d(TAG, "getKeyboardHeight");

        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();
        // Reads the height from the activity on the caller's thread.
        return activity.getKeyboardHeight();
    }

    public static boolean isChromeBook()
    {
        boolean result = false;
        try
        {
            Context mContext = Cocos2dxHelper.getActivity().getApplicationContext();
            // The answer is the system feature check; any exception, such as no activity, is
            // swallowed and leaves false.
            result = mContext.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        }
        catch (Exception error)
        {
        }
        return result;
    }

    public static void openLobiOfficialCommunity(String webUrl, String schemeUrl)
    {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxHelper.getActivity();

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Context mContext = activity.getApplicationContext();
                String uri = "";

                // Use the app's scheme URL when the Lobi app is installed, otherwise the web URL
                Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.kayac.nakamap");
                // A null launch intent means the package is not installed, or not visible to this
                // app, so the web URL is used.
                if (launchIntent == null)
                {
                    uri = webUrl;
                }
                else
                {
                    uri = schemeUrl + "&backScheme=game://app.example/main";
                }

                Log.d(TAG, "uri = " + uri);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    // 消耗道具
    public static void consumeOrder(String sku)
    {
        Log.d(TAG, "consumeOrder: sku = " + sku);
        // Sent on the caller's thread with the sku as the only argument.
        SdkMgr.invokeChannelDelegate("consumeOrder", new Object[]{sku});
    }

    public static String UUID()
    {
        // Returns a new random UUID on each call, as a 36-character string with hyphens.
        return java.util.UUID.randomUUID().toString();
    }

    public static float getAvailableInternalMemorySize()
    {
        return Cocos2dxHelper.getAvailableInternalMemorySize();
    }

    public static boolean isSoftKeyboardOpen()
    {
        InputMethodManager imm = (InputMethodManager) Cocos2dxHelper.getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // InputMethodManager.isActive() with no view reports whether some view is active for text
        // input, and that is what counts as open here.
        return imm.isActive();

    }

    public static int getOsBuildVersionInt()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static boolean openInMarket(String link, String packageName)
    {
        try
        {
            // The link is parsed as is; setPackage limits the view intent to that one app.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(packageName);

            // Starts from ToolUtil.currentActivity, not the Cocos2dxHelper activity used
            // elsewhere; if the package is missing, startActivity throws and the catch returns
            // false.
            ToolUtil.currentActivity.startActivity(intent);
            // True means only that startActivity returned without throwing.
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
