/* Stand-in for the Facebook SDK's LoginManager (stubs/): a login starts FacebookActivity for a result; the result
 * the host hands back makes the current AccessToken and Profile (success), or a cancel or an error. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xFB01;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                    return;
                }
                String error = data.getStringExtra(FacebookActivity.EXTRA_ERROR_MESSAGE);
                String token = data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
                String userId = data.getStringExtra(FacebookActivity.EXTRA_USER_ID);
                if (error == null && (token == null || userId == null)) {
                    error = "login result without access token";
                }
                if (error != null) {
                    callback.onError(new FacebookException(error));
                    return;
                }
                long expiresAt = data.hasExtra(FacebookActivity.EXTRA_EXPIRES_IN)
                        ? System.currentTimeMillis() + 1000L * data.getLongExtra(FacebookActivity.EXTRA_EXPIRES_IN, 0)
                        : Long.MAX_VALUE;
                AccessToken accessToken = new AccessToken(token, userId,
                        data.getStringExtra(FacebookActivity.EXTRA_USER_NAME), expiresAt);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.fetchProfileForCurrentAccessToken();
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    /**
     * Permissions are passed on unchecked in this stub, whereas the SDK's logInWithReadPermissions
     * throws a FacebookException when a publish or manage permission is among them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction(FacebookActivity.ACTION_LOGIN)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.fetchProfileForCurrentAccessToken();
    }
}
