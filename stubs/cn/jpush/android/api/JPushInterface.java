/* Stand-in for JPush's JPushInterface (stubs/): the calls this app makes and the broadcast names its manifest
 * lists. There is no push server: local notifications are timed on the main looper and shown through
 * NotificationManager, tapping one sends ACTION_NOTIFICATION_OPENED to the app, alias and tags are kept in
 * memory, and the registration ID stays empty because no server ever hands one out. */
package cn.jpush.android.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    private static final String TAG = "JPushInterface";
    private static final String CHANNEL_ID = "jpush_local";
    private static boolean sDebug;
    private static BasicPushNotificationBuilder sBuilder;
    private static Handler sHandler;
    private static final Map<Long, Runnable> sPending = new HashMap<>();
    private static final Set<Long> sShown = new HashSet<>();
    private static String sAlias;
    private static final Set<String> sTags = new LinkedHashSet<>();

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    /** Makes the channel the app's notifications go to. */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        debug("init " + context.getPackageName());
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        sBuilder = builder;
    }

    /** Shows the notification at its broadcast time; one with the same id replaces it. */
    public static void addLocalNotification(Context context, final JPushLocalNotification notification) {
        final Context app = context.getApplicationContext();
        final long id = notification.getNotificationId();
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                sPending.remove(id);
                show(app, notification);
            }
        };
        Runnable old = sPending.put(id, show);
        if (old != null) {
            sHandler.removeCallbacks(old);
        }
        sHandler.postDelayed(show, Math.max(0, notification.getBroadcastTime() - System.currentTimeMillis()));
        debug("local notification " + id + " at " + notification.getBroadcastTime());
    }

    /** Withdraws the local notifications still to come and takes the shown ones off the status bar. */
    public static void clearLocalNotifications(Context context) {
        for (Runnable show : sPending.values()) {
            sHandler.removeCallbacks(show);
        }
        sPending.clear();
        NotificationManager manager = manager(context);
        for (long id : sShown) {
            manager.cancel((int) id);
        }
        sShown.clear();
    }

    private static void show(Context context, JPushLocalNotification notification) {
        String packageName = context.getPackageName();
        int id = (int) notification.getNotificationId();
        Intent opened = new Intent(ACTION_NOTIFICATION_OPENED).setPackage(packageName).addCategory(packageName)
                .putExtra(EXTRA_MSG_ID, String.valueOf(id));
        PendingIntent tap = PendingIntent.getBroadcast(context, id, opened,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        BasicPushNotificationBuilder builder = sBuilder != null ? sBuilder : new BasicPushNotificationBuilder(context);
        manager(context).notify(id, builder.builder(context, CHANNEL_ID, notification.getTitle(),
                notification.getContent(), tap).build());
        sShown.add(notification.getNotificationId());
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Usage statistics go to JPush's server, which the stand-in has not. */
    public static void onResume(Context context) {
        debug("onResume");
    }

    public static void reportNotificationOpened(Context context, String msgId) {
        debug("notification opened " + msgId);
    }

    public static String getUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getRegistrationID(Context context) {
        return "";
    }

    /**
     * Alias and tag calls here change or log memory at once and ignore sequence; JPush instead
     * sends them to its server and reports each result, tagged with that sequence, to the app's
     * JPushMessageReceiver.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        sAlias = alias;
    }

    public static void getAlias(Context context, int sequence) {
        Log.i(TAG, "alias: " + sAlias);
    }

    public static void deleteAlias(Context context, int sequence) {
        sAlias = null;
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        sTags.clear();
        sTags.addAll(tags);
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        sTags.addAll(tags);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        sTags.removeAll(tags);
    }

    public static void cleanTags(Context context, int sequence) {
        sTags.clear();
    }

    public static void getAllTags(Context context, int sequence) {
        Log.i(TAG, "tags: " + sTags);
    }

    private static void debug(String message) {
        if (sDebug) {
            Log.d(TAG, message);
        }
    }
}
