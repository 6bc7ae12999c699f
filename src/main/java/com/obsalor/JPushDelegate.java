/*
 * Sets up the JPush SDK with a custom notification layout, and schedules or clears JPush local
 * notifications. init stores the application context in a static field that every later call
 * reads. It must therefore run before setLocalNotification, clearAllLoclNotification or onResume.
 * Of the lifecycle hooks, only onResume does anything: it clears local notifications each time it
 * runs.
 */
package com.obsalor;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.privirix.sdk.Toolkit.RUtil;

public class JPushDelegate {
	/**
	 * Shared by all instances and pre-incremented per notification, so the first id handed out is
	 * 101, then 102, and so on.
	 */
	private static long sLocalNotificationId = 100;
	private final String TAG = "JPushDelegate";
	private static Context sContext;
	
	public JPushDelegate() {
	}

	public void init(Activity activity, Boolean showDebugLog) {
		sContext = activity.getApplicationContext();
		JPushInterface.setDebugMode(showDebugLog);
		// 初始化jpush sdk
		JPushInterface.init(sContext);

		// 通知栏自定义样式
		String layoutName = "customer_notitfication_layout";
		String layoutTitle = "jpush_layout_title";
		String layoutText = "jpush_layout_text";
		String layoutIcon = "jpush_layout_icon";

		// Android 6.0 及以上使用另一套布局
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			layoutName = "customer_notitfication_layout2";
			layoutTitle = "jpush_layout_title2";
			layoutText = "jpush_layout_text2";
			layoutIcon = "jpush_layout_icon2";
		}

		// 自定义通知栏样式
		CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(activity,
				RUtil.getLayout(sContext, layoutName),
				RUtil.getId(sContext, layoutIcon),
				RUtil.getId(sContext, layoutTitle),
				RUtil.getId(sContext, layoutText));
		builder.statusBarDrawable = RUtil.getRaw(sContext, "jpush_icon");
		builder.layoutIconDrawable = RUtil.getRaw(sContext, "jpush_icon2");
		builder.notificationDefaults = Notification.DEFAULT_SOUND; // 设置为铃声（ Notification.DEFAULT_SOUND）或者震动（ Notification.DEFAULT_VIBRATE）
		JPushInterface.setDefaultPushNotificationBuilder(builder);
		Log.d(TAG, "JPush sdk init over.");
	}
    
	public void setLocalNotification(String title, String content, String time) {
		++sLocalNotificationId;
		JPushLocalNotification notification = new JPushLocalNotification();
		notification.setBuilderId(0);
		notification.setContent(content);
		notification.setTitle(title);
		// Each call takes a fresh id from the counter, so a new notification never reuses an
		// earlier one's id.
		notification.setNotificationId(sLocalNotificationId);

		// time is a delay in whole seconds, parsed as a long: "60" fires 60 000 ms from now. A
		// non-numeric string throws NumberFormatException here, after the counter has already
		// advanced.
		long leftTime = Long.parseLong(time);
		notification.setBroadcastTime(System.currentTimeMillis() + leftTime * 1000);

		JPushInterface.addLocalNotification(sContext, notification);
		Log.d(TAG, "setPushEvent, title:" + title + " content:" + content + " leftTime:" + leftTime + " ID:" + sLocalNotificationId);
	}
	
	public void clearAllLoclNotification()
	{
		Log.d(TAG, "Clear all local jpush notification.");
		JPushInterface.clearLocalNotifications(sContext);
	}

	public void onResume() {
		// Clearing follows JPush's own resume call on every resume, so any local notification
		// still pending when the app comes back to the front is removed.
		JPushInterface.onResume(sContext);
		
		clearAllLoclNotification();
	}

	public void onStart() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
	}
}
