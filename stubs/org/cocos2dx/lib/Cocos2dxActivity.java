/* Stand-in for the cocos2d-x engine's Cocos2dxActivity (stubs/): the game's activity without the
 * engine's GL view and native library. It is a PriviRixActivity, so onCreate sets
 * ToolUtil.currentActivity and loads the additions; work for the GL thread runs on the UI looper. */
package org.cocos2dx.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.privirix.sdk.PriviRixActivity;
import com.privirix.sdk.Toolkit.ToolUtil;

public class Cocos2dxActivity extends PriviRixActivity {
    private static boolean sDebugMode = false;

    private final Handler mGLHandler = new Handler(Looper.getMainLooper());

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
    }

    /**
     * Queues the runnable as the engine queues work for its GL thread: it always runs later, here
     * on the UI looper.
     */
    public void runOnGLThread(Runnable runnable) {
        mGLHandler.post(runnable);
    }

    /**
     * Starts the game again in a new process: the launch activity is scheduled a moment ahead and
     * this process ends.
     */
    public void restartApp() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending);
        ToolUtil.exitSystem();
    }

    /**
     * The part of the window the soft keyboard covers, in pixels; 0 while it is hidden.
     */
    public int getKeyboardHeight() {
        View root = getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        return Math.max(0, root.getHeight() - visible.bottom);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PreferenceManager.OnActivityResultListener listener : Cocos2dxHelper.sOnActivityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
