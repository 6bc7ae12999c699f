/*
 * Handles JPush broadcasts by action. Custom messages and received notifications are only printed,
 * and registration ID broadcasts are ignored. Opening a notification reports the open and launches
 * the app's activity with the notification's extras.
 */
package com.privirix.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

/**
 * 处理极光推送的广播
 */
public class MyJpushReceiver extends BroadcastReceiver {

    private static final String TAG = MyJpushReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive - " + intent.getAction());
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            System.out.println("收到了通知");
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            System.out.println("用户点击打开了通知");

            // The message ID from the extras tells the SDK which notification was opened.
            JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));

            Intent launchIntent = new Intent();
            launchIntent.setClassName(context, "org.cocos2dx.lua.AppActivity");
            launchIntent.putExtras(bundle);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity,
            // and without it startActivity throws.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);

        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

}
