/* Stand-in for JPush's BasicPushNotificationBuilder (stubs/): the look of the app's notifications, a small
 * icon and the defaults (sound, vibration); JPushInterface builds each notification with it. */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
        statusBarDrawable = context.getApplicationInfo().icon;
    }

    Notification.Builder builder(Context context, String channelId, String title, String content, PendingIntent tap) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        return builder.setSmallIcon(statusBarDrawable)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(notificationDefaults)
                .setContentIntent(tap)
                .setAutoCancel(true);
    }
}
