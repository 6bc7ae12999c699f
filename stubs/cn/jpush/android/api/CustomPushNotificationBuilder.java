/* Stand-in for JPush's CustomPushNotificationBuilder (stubs/): notifications drawn with the app's own
 * layout; the title, text and icon go into the views whose ids the app gives. */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class CustomPushNotificationBuilder extends BasicPushNotificationBuilder {
    public int layoutIconDrawable;
    private final int layout;
    private final int iconId;
    private final int titleId;
    private final int textId;

    public CustomPushNotificationBuilder(Context context, int layout, int iconId, int titleId, int textId) {
        super(context);
        this.layout = layout;
        this.iconId = iconId;
        this.titleId = titleId;
        this.textId = textId;
    }

    @Override
    Notification.Builder builder(Context context, String channelId, String title, String content, PendingIntent tap) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewResource(iconId, layoutIconDrawable);
        views.setTextViewText(titleId, title);
        views.setTextViewText(textId, content);
        return super.builder(context, channelId, title, content, tap).setContent(views);
    }
}
