/*
 * Wraps the JPush SDK in one shared object: init keeps the Activity's application context, which
 * every later SDK call uses, and delayInit configures and starts the SDK on the UI thread. Local
 * notifications are scheduled from a JSON string and all of them are cleared in onResume. Tag
 * strings are split on commas and validated before they reach the SDK, and one bad tag cancels the
 * whole call.
 */
package com.privirix.jpush;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.privirix.sdk.Toolkit.RUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushDelegate {
	private static JPushDelegate instance = null;
	private final String TAG = "JPushDelegate";
	public static int sequence = 1;
	private Activity mActivity;
	/**
	 * Set only by init; every SDK call in this class passes it, so init must run before any other
	 * method.
	 */
	private static Context sContext;
	/**
	 * Incremented before each local notification is built, so the first one gets ID 101 and each
	 * later one the next number.
	 */
	private static long sLocalNotificationId = 100;

	public static JPushDelegate getInstance() {
		if (null == instance) {
			instance = new JPushDelegate();
		}
		return instance;
	}

	public void init(Activity activity, Boolean isDebug) {
		Log.d(TAG, "JPush sdk init.");
		mActivity = activity;
		sContext = mActivity.getApplicationContext();
		// Start-up is posted to the UI thread, so it may not have finished when init returns.
		delayInit();
	}

	public void delayInit() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//初始化sdk
				JCollectionAuth.enableAutoWakeup(sContext, false);
				JCoreInterface.setWakeEnable(sContext, false);

				/*** 初始化sdk ***/
				JPushInterface.setDebugMode(false);
				JPushInterface.init(sContext);

		        //自定义推送消息样式
		        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(mActivity);
		        builder.statusBarDrawable = RUtil.getRaw(sContext, "jpush_icon");
		        builder.notificationDefaults = Notification.DEFAULT_SOUND;
		        //设置通知栏样式
				JPushInterface.setDefaultPushNotificationBuilder(builder);

				// An empty ID right after start-up only logs a warning, and start-up still runs to
				// its end.
				String registrationId = getRegistrationID();
				if (!registrationId.isEmpty()) {
					Log.d(TAG, "RegistrationID:" + registrationId);
				}
				else {
					Log.w(TAG, "Get registration fail, JPush init failed!");
				}
				Log.d(TAG, "JPush sdk init over.");
			}
		});
	}

	/**
	 * @Description:
	 * 设置生成本地推送
	 * @param: string
	 */
	public void setLocalNotification(String paramsJson) {
        // A missing title, content or leftTime key throws JSONException before the ID is
        // incremented, so nothing is scheduled. Only JSONException is caught, so a non-numeric
        // leftTime ends the call with NumberFormatException after the ID was used.
        try {
        		JSONObject params = new JSONObject(paramsJson);
            String title = params.getString("title");
            String content = params.getString("content");
            String leftTimeStr = params.getString("leftTime");
            sLocalNotificationId++;

            JPushLocalNotification ln = new JPushLocalNotification();
            ln.setBuilderId(0);
            ln.setContent(content);
            ln.setTitle(title);
            ln.setNotificationId(sLocalNotificationId);
            long leftTime = Long.parseLong(leftTimeStr);
            // leftTime is in seconds, so a leftTime of "60" sets the broadcast time to now plus
            // 60000 ms.
            ln.setBroadcastTime(System.currentTimeMillis() + leftTime * 1000);
            JPushInterface.addLocalNotification(sContext, ln);
            Log.d(TAG, "setLocalNotification:" + " title:" + title + " content:" + content + " leftTime:" + leftTime + " ID:" + sLocalNotificationId);
        } catch (JSONException e) {
			e.printStackTrace();
        }
	}

	/**
	* @Description:
	* 清除所有本地推送
	 */
	public void clearLocalNotifications() {
		Log.d(TAG, "clearLocalNotifications");
		JPushInterface.clearLocalNotifications(sContext);
	}

	public String getDeviceId() {
		return JPushInterface.getUdid(sContext);
	}

	public String getRegistrationID() {
		return JPushInterface.getRegistrationID(sContext);
	}

	public void setAlias(String alias) {
		Log.d(TAG, "setAlias:" + alias);
		JPushInterface.setAlias(sContext, sequence, alias);
	}

	public void getAlias() {
		JPushInterface.getAlias(sContext, sequence);
	}

	public void deleteAlias() {
		Log.d(TAG, "deleteAlias");
		JPushInterface.deleteAlias(sContext, sequence);
	}

	private boolean isValidTagAndAlias(String s) {
		// A tag or alias must be one or more characters from CJK ideographs, ASCII digits and
		// letters, and the symbols _!@#$&*+=.| so an empty string fails because of the +.
		Pattern p = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");
		Matcher m = p.matcher(s);
		return m.matches();
	}

	private Set<String> parseTags(String tagStr) {
		Set<String> tagSet = null;
		// String.split drops trailing empty parts, so "a,b," gives {a, b}. "a,,b" keeps an empty
		// middle part, which fails validation and makes the method return null. An empty input
		// gives one empty part and also returns null.
		String[] tags = tagStr.split(",");
		tagSet = new LinkedHashSet<String>();
		for (String tag : tags) {
			if (!isValidTagAndAlias(tag)) {
				Log.e(TAG, "invalid tag :" + tag);
				return null;
			}
			// The LinkedHashSet keeps first-seen order and drops repeats, so "b,a,b" becomes {b,
			// a}.
			tagSet.add(tag);
		}
		return tagSet;
	}

	public void setTags(String tagStr) {
		Log.d(TAG, "setTags:" + tagStr);
		Set<String> tagSet = parseTags(tagStr);
		if (tagSet == null) {
			Log.d(TAG, "setTags fail");
			return;
		}
		JPushInterface.setTags(sContext, sequence, tagSet);
	}

	public void addTags(String tagStr) {
		Log.d(TAG, "addTags:" + tagStr);
		Set<String> tagSet = parseTags(tagStr);
		if (tagSet == null) {
			Log.d(TAG, "addTags fail");
			return;
		}
		JPushInterface.addTags(sContext, sequence, tagSet);
	}

	public void deleteTags(String tagStr) {
		Log.d(TAG, "deleteTags:" +tagStr);
		Set<String> tagSet = parseTags(tagStr);
		if (tagSet == null) {
			Log.d(TAG, "deleteTags fail");
			return;
		}
		JPushInterface.deleteTags(sContext, sequence, tagSet);
	}

	public void cleanTags() {
		Log.d(TAG, "cleanTags");
		JPushInterface.cleanTags(sContext, sequence);
	}

	public void getAllTags() {
		Log.d(TAG, "getAllTags");
		JPushInterface.getAllTags(sContext, sequence);
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * Each return to the foreground removes every local notification scheduled through
	 * setLocalNotification.
	 */
	public void onResume() {
		JPushInterface.onResume(sContext);
		// 回到游戏时清除本地推送
		clearLocalNotifications();
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(Integer requestCode, Integer resultCode, Intent data)
	{
	}

}
