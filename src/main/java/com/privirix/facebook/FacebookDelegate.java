/*
 * Wraps Facebook SDK login and link sharing for one host Activity and reports the results to Lua
 * global functions through ToolUtil.sCallLuaInterface. init must run first: it stores the Activity
 * and builds the single callback manager that both the login and share callbacks are registered
 * on. The host must pass activity results to onActivityResult so those callbacks fire. A
 * successful login leads to an asynchronous Graph "me" request, and Lua then receives "id|token".
 * All state is static, so every instance shares it.
 */
package com.privirix.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookDelegate {
	private final String TAG = "FacebookDelegate";
	/**
	 * Set by init and used to start login; it stays null until init runs, and each later init call
	 * replaces it.
	 */
	private static Activity sActivity = null;

	/**
	 * Shared by the login and share callbacks, and null until init, which onActivityResult checks
	 * for.
	 */
	private static CallbackManager sCallbackManager;
	private static AccessTokenTracker sAccessTokenTracker;
	private static ProfileTracker sProfileTracker;
	private static ShareDialog sShareDialog;

	// 存储一些Facebook登录状态相关数据
	private static AccessToken sAccessToken = null;
	private static Profile sProfile = null;

	/**
	 * The type of the most recent showShareDialog call, sent to Lua on share success; a newer
	 * request overwrites it before an older result arrives.
	 */
	private static int sShareType = 0;

	/**
	 * isDebug is unboxed when passed to the SDK, so it must not be null.
	 */
	public void init(Activity activity, Boolean isDebug) {
		sActivity = activity;
		Context context = activity.getApplicationContext();
		FacebookSdk.sdkInitialize(context);
		FacebookSdk.setIsDebugEnabled(isDebug);
		Log.i(TAG, "init FacebookSdk: isDebug = " + isDebug);

		// 创建CallbackManager接收和抛出Facebook回调消息
		sCallbackManager = CallbackManager.Factory.create();
		// 初始化登录接口并添加相关登录结果的回调函数
		LoginManager.getInstance().registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Anything thrown while building or sending the Graph request is printed and
				// dropped, and Lua gets no callback.
				try {
					sAccessToken = loginResult.getAccessToken();
					final String token = sAccessToken.getToken();
					Log.d(TAG, "access token got.");

					// The request runs asynchronously, so the callback uses the final token copied
					// above rather than sAccessToken, which may change in the meantime.
					GraphRequest request = GraphRequest.newMeRequest(
							sAccessToken,
							new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject object, GraphResponse response) {
									// A null object means the request returned no data; Lua is
									// then not notified at all.
									if (null != object)
									{
										String name = object.optString("name");
										String link = object.optString("link");
										String id = object.optString("id");

										Log.d(TAG, String.format("onCompleted(): name = %s, link = %s, id = %s", name, link, id));
										if (null == id || null == token) {
											ToolUtil.sCallLuaInterface.callLuaGlobalFunctionWithString("onFacebookLoginError", "");
										} else {
											// For example, id "123" and token "abc" give
											// "123|abc".
											String info = String.format("%s|%s", id, token);
											ToolUtil.sCallLuaInterface.callLuaGlobalFunctionWithString("onFacebookConnected", info);
										}
									}
								}
							}
					);

					Bundle parameters = new Bundle();
					// Limits the response to the three fields read in the callback.
					parameters.putString("fields", "id,name,link");
					request.setParameters(parameters);
					request.executeAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A cancelled or failed login is only logged; no Lua function is called.
			@Override
			public void onCancel() {
				Log.d(TAG, "facebook login cancel");
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d(TAG, "facebook login failed, error : " + exception.toString());
			}
		});
		Log.d(TAG, "callbackManager = " + sCallbackManager);

		// 初始化二个成员变量，AccessTokenTracker和ProfileTracker，监听相关状态更新
		// 并做出及时的对应措施
		sAccessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {
				sAccessToken = newToken;
				if (sAccessToken != null) {
					Log.d(TAG, "currentAccessToken updated.");
				} else {
					Log.d(TAG, "currentAccessToken change to null.");
				}
				// Asks the SDK to reload the profile for the new token; the result reaches
				// sProfileTracker.
				Profile.fetchProfileForCurrentAccessToken();
			}
		};
		Log.d(TAG, "sAccessTokenTracker = " + sAccessTokenTracker);

		sProfileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
				Log.d(TAG, "currentProfile updated.");
				sProfile = newProfile;
				if (sProfile != null) {
					String name = sProfile.getName();
					String id = sProfile.getId();
					Log.i(TAG, String.format("sProfile name = %s, id = %s", name, id));
				} else {
					Log.d(TAG, "Profile change to null");
				}
			}
		};
		Log.d(TAG, "sProfileTracker = " + sProfileTracker);

		sShareDialog = new ShareDialog(activity);
		// Share results come through the same callback manager, so they also depend on
		// onActivityResult being forwarded.
		sShareDialog.registerCallback(sCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				if (null != result) {
					Log.i(TAG, "Share onSuccess, result = " + result.toString());
					// With a share type of 2 saved by showShareDialog, Lua receives "2".
					ToolUtil.sCallLuaInterface.callLuaGlobalFunctionWithString("onFBShareSucc", Integer.toString(sShareType));
				}
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "Share onCancel.");
			}

			@Override
			public void onError(FacebookException error) {
				Log.w(TAG, "Share error : " + error.toString());
			}
		});
		Log.d(TAG, "Facebook sdk init over.");
	}

	/**
	 * Returns true only when a cached token and a cached profile both exist and the profile has an
	 * id, after sending "id|token" to Lua; a missing profile returns false even when a token
	 * exists, so the caller starts a full login.
	 */
	private Boolean checkLoginState() {
		sAccessToken = AccessToken.getCurrentAccessToken();
		if (null == sAccessToken) {
			return false;
		}

		// 假如已经拿到了AccessToken对象，表明上次已登录过，不再走登录流程
		String token = sAccessToken.getToken();
		Log.d(TAG, "User has already logined facebook.");

		sProfile = Profile.getCurrentProfile();
		if (null == sProfile) {
			return false;
		}

		String name = sProfile.getName();
		String id = sProfile.getId();
		Log.i(TAG, String.format("sProfile name = %s, id = %s", name, id));

		if (null == id) {
			// 这种情况逻辑上不应该存在，当出现时，强行登出
			Log.d(TAG, "Find exception : id is null.");
			logout();
			return false;
		}

		String info = String.format("%s|%s", id, token);
		ToolUtil.sCallLuaInterface.callLuaGlobalFunctionWithString("onFacebookConnected", info);
		return true;
	}

	public FacebookDelegate() {
	}

	public void onStart() {

	}

	public void onStop() {

	}

	/**
	 * Returns false only before init; otherwise it returns true, even when the manager throws.
	 */
	public boolean onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
		if (null == sCallbackManager) {
			Log.w(TAG, "onActivityResult: callbackManager is not created yet.");
			return false;
		}

		try {
			sCallbackManager.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		// 删除此处的监听器以防止内存泄漏
		if (null != sAccessTokenTracker) {
			sAccessTokenTracker.stopTracking();
		}

		if (null != sProfileTracker) {
			sProfileTracker.stopTracking();
		}
	}

	/**
	 * Reuses a stored session when checkLoginState succeeds; otherwise the login result arrives
	 * later through the callback registered in init.
	 */
	public void handleLoginRequest() {
		Log.d(TAG, "handleLoginRequest.");
		if (checkLoginState()) {
			return;
		}

		try {
			LoginManager.getInstance().logInWithReadPermissions(sActivity, Arrays.asList("public_profile","user_friends"));
		} catch (Exception e) {
			String errorMsg = "Login error: " + e.getMessage();
			Log.e(TAG, errorMsg);
		}
	}

	/**
	 * Clears both the SDK session and the cached token and profile, so the next login request goes
	 * through the full flow.
	 */
	public void logout() {
		Log.d(TAG, "Execute logout.");
		LoginManager.getInstance().logOut();
		sAccessToken = null;
		sProfile = null;
	}

	/**
	 * When the dialog cannot show link content, it returns before sShareType is saved.
	 */
	public void showShareDialog(String title, String desc, String url, String imageUrl, Integer shareType) {
		if (!ShareDialog.canShow(ShareLinkContent.class)) {
			Log.w(TAG, "Facebook app is not installed!");
			return;
		}

		// 需要在准备分享dialog的时候就保存下来此次分享的类型，这样在确认分享的回调中就可以知道此次分享的类型用于做出对应的处理
		sShareType = shareType;

		try {
			ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
			ShareLinkContent shareLinkContent = builder.setContentTitle(title).setContentDescription(desc).
					setContentUrl(Uri.parse(url)).setImageUrl(Uri.parse(imageUrl)).build();
			sShareDialog.show(shareLinkContent);
		} catch (Exception e) {
			String errorMsg = "Show share dialog error: " + e.getMessage();
			// Failures while building or showing the content are only logged, and Lua is not told.
			Log.e(TAG, errorMsg);
		}
	}

}
