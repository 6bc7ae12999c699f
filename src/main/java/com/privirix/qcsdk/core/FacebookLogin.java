/*
 * Turns a Facebook sign-in into an SDK session login. login either reuses the current unexpired
 * token or opens the Facebook login screen. That screen's answer must be passed through
 * onActivityResult to callbackManager, which then calls loginCallback. On success, handleToken
 * builds an AccountInfo from the token and user id and hands it to Session.loginWithOAuth.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.privirix.qcsdk.abroad.R;

import java.util.Arrays;

/**
 * Facebook sign-in for the SDK session. QCPlatformEx.init creates the callback manager, registers
 * loginCallback and starts the token tracker; a signed-in token goes to the SDK server through
 * Session.loginWithOAuth, like a Google account does.
 */
public final class FacebookLogin {
    private static final FacebookLogin instance = new FacebookLogin();

    public static FacebookLogin getInstance() {
        return instance;
    }

    public CallbackManager callbackManager = null;
    public FacebookAccessTokenTracker accessTokenTracker = null;
    public AppEventsLogger appEventsLogger = null;

    public final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            handleToken(loginResult.getAccessToken());
        }

        // A cancelled login shows nothing and sends no session request.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            // The toast text joins the localized login-failed string with Facebook's own reason,
            // as "<login failed>: <reason>".
            String errorMessage = UiHelper.getString(R.string.qc_login_failed) + ": " + error.getLocalizedMessage();
            // runOnMainThread shows the toast from the UI thread, whichever thread reports the
            // error.
            UiHelper.runOnMainThread(new ToastRunnable(errorMessage, true, Gravity.CENTER));
        }
    };

    /**
     * A token still valid signs in at once; otherwise the Facebook login screen is shown.
     */
    public void login(Activity activity) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A null token means there was no earlier sign-in. Only a present, unexpired token skips
        // the login screen.
        if (token != null && !token.isExpired()) {
            handleToken(token);
        } else {
            // Only public_profile is requested. The result comes back through onActivityResult and
            // loginCallback.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // callbackManager starts as null and is set by QCPlatformEx.init, so calling this before
        // init throws a NullPointerException.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void handleToken(AccessToken token) {
        AccountInfo accountInfo = new AccountInfo();
        // The access token travels in the password field and the user id becomes the OAuth id.
        // Setting both types to Facebook records this as a Facebook login.
        accountInfo.password = token.getToken();
        accountInfo.userId = token.getUserId();
        accountInfo.accountType = AccountInfo.AccountType.Facebook;
        accountInfo.loginType = AccountInfo.AccountType.Facebook;
        Session.instance.loginWithOAuth(accountInfo);
    }
}
