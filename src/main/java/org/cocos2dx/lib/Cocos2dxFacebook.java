/*
 * Connects the Facebook Android SDK to Lua scripts in a Cocos2d-x game. It handles login, profile
 * lookup, logout and link sharing, and reports results by calling Lua global functions queued onto
 * the GL thread. The constructor registers this object for activity results. init must run before
 * login or sharing, because it creates the callback manager and the share dialog that
 * onActivityResult feeds. The cached accessToken and profile are written by the login callback,
 * both trackers, checkLoginState and logout, and read by hasLogin and logout.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONObject;

public class Cocos2dxFacebook implements PreferenceManager.OnActivityResultListener {
	private final String TAG = "Cocos2dxFacebook";
	private CallbackManager callbackManager;
	private final Context mContext;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	private ShareDialog shareDialog;
	private AccessToken accessToken = null;
	private Profile profile = null;
	/**
	 * Static, so it is shared by all instances. It holds the share type from the latest
	 * showShareDialog call, which is echoed to Lua when the share succeeds.
	 */
	private static int sShareType = 0;
	
	public Cocos2dxFacebook(Context pContext) {
		mContext = pContext;
		// Registration happens before init, so results can arrive while callbackManager is still
		// null; onActivityResult checks for that.
		Cocos2dxHelper.addOnActivityResultListener(this);
	} 
	
	public void init() {
		// The login and share callbacks are both registered on this one manager, and they fire
		// only when onActivityResult forwards activity results into it.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                try {
                	accessToken = loginResult.getAccessToken();
                    // The token is kept so that the Graph callback below can pair it with the user
                    // id once that arrives.
                    final String token = accessToken.getToken();
                    Log.d(TAG, "access token got.");

                    // Lua is told about the login only after this asynchronous request returns a
                    // non-null object; a null object leaves Lua without any callback.
                    GraphRequest request = GraphRequest.newMeRequest(
                            accessToken,
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                	if (object != null) {
                                		String name = object.optString("name");
                                        String link = object.optString("link");
                                        String id = object.optString("id");
                                        Log.d(TAG, String.format("onCompleted(): name = %s, link = %s, id = %s", name, link, id));
                                        // For id "123" and token "abc", this gives "123|abc", the
                                        // same format that checkLoginState sends.
                                        final String content = String.format("%s|%s", id, token);
										((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
											@Override
											public void run() {
												Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onFacebookConnected", content);
											}
										});
                                	}
                                    
                                }
                            });
                    Bundle parameters = new Bundle();
                    // This limits the response to the three fields read above; optString yields an
                    // empty string for any field that is missing.
                    parameters.putString("fields", "id,name,link");
                    request.setParameters(parameters);
                    request.executeAsync();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook login cancel");
            }

            @Override
            public void onError(FacebookException e) {
				Log.d(TAG, "facebook login failed, error : " + e.toString());
            }
        });

        // This tracker keeps the cached accessToken in step with token changes made by the SDK,
        // including a change to null.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
            	accessToken = currentAccessToken;
                if(accessToken != null) {
                    Log.d(TAG, "currentAccessToken updated.");
                } else {
                    Log.d(TAG, "currentAccessToken change to null.");
                }
                // The fetched profile comes back through profileTracker below.
                Profile.fetchProfileForCurrentAccessToken();
            }
        };

        // This tracker updates the cached profile that hasLogin and logout read.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				Log.d(TAG, "currentProfile updated.");
				profile = currentProfile;
                if(profile != null) {
                    String name = profile.getName();
                    String id = profile.getId();
                    Log.i("Cocos2dxFacebook", String.format("profile name = %s, id = %s", name, id));
                } else {
                    Log.d(TAG, "Profile change to null");
                }
            }
        };

        // mContext must be a Cocos2dxActivity here and at every other cast, or a
        // ClassCastException is thrown.
        shareDialog = new ShareDialog((Cocos2dxActivity)mContext);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				if (result != null) {
					Log.i(TAG, "Share onSuccess, result = " + result.toString());
					((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// Lua receives the share type as a decimal string; for example, 2
							// becomes "2".
							Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onFBShareSucc", Integer.toString(sShareType));
						}
					});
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
	}

	/**
	 * Returns true only when the SDK has both a current token and a current profile, and only then
	 * sends onFacebookConnected. Both cached fields are overwritten with the SDK values, even when
	 * those are null.
	 */
	private Boolean checkLoginState(){
		Boolean rc = false;
		accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			rc = false;
		}else{
			String token = accessToken.getToken();
			Log.d(TAG, "User has already logined facebook.");
			profile = Profile.getCurrentProfile();
			if (profile == null) {
				rc = false;
			}else{
				String name = profile.getName();
				String id = profile.getId();
				Log.i(TAG, String.format("profile name = %s, id = %s", name, id));
				final String content = String.format("%s|%s", id, token);
				((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onFacebookConnected", content);
					}
				});
				rc = true;
			}
		}

		return rc;
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean rc = false;
		if (callbackManager == null) {
			Log.w(TAG, "onActivityResult: callbackManager is not created yet.");
		} else {
			try {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			rc = true;
		}

		return rc;
	}

	/**
	 * The null checks cover the case where init never ran.
	 */
	public void onDestroy() {
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
		if (profileTracker != null) {
			profileTracker.stopTracking();
		}
	}

	public void handleLoginRequest() {
		Log.d(TAG, "handleLoginRequest.");
		// A fresh login with profile and friends read permissions starts only when checkLoginState
		// finds no complete session. Its outcome arrives through onActivityResult at the login
		// callback.
		if (! checkLoginState()){
			try {
				LoginManager.getInstance().logInWithReadPermissions((Cocos2dxActivity) mContext, Arrays.asList("public_profile", "user_friends"));
			} catch (Exception e) {
				Log.e(TAG, "Login error: " + e.getMessage());
			}
		}

	}
	
	public boolean hasLogin() {
		boolean rc = false;
		// Reads only the cached fields, so a token without a profile still counts as logged in.
		if (accessToken != null || profile != null) {
			rc = true;
		}
		return rc;
	}
	
	public void logout() {
		// When both cached fields are null, the SDK logout is skipped entirely.
		if (accessToken != null || profile != null) {
			Log.d(TAG, "Execute logout.");
			LoginManager.getInstance().logOut();
			accessToken = null;
			profile = null;
		}
	}
	
	public void showShareDialog(String title, String desc, String url, String imageUrl, int shareType) {
		// When canShow is false, only a warning is logged and Lua gets no callback.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			// The type is stored before the content is built, so it is updated even if building or
			// showing throws below.
			sShareType = shareType;
			try {
				ShareLinkContent content = new ShareLinkContent.Builder()
						.setContentTitle(title)
						.setContentDescription(desc)
						.setContentUrl(Uri.parse(url))
						.setImageUrl(Uri.parse(imageUrl))
						.build();
				// Success is reported through the share callback registered in init.
				shareDialog.show(content);
			} catch (Exception e) {
				Log.e(TAG, "Show share dialog error: " + e.getMessage());
			}
		} else {
			Log.w(TAG, "Facebook app is not installed!");
		}
	}
}
