/*
 * Drives Google sign-in through one shared helper. signIn checks that Play Services is usable,
 * then tries the last signed-in account, then a silent sign-in, and finally the interactive
 * sign-in screen. Results of the interactive screen and of a resolution come back through
 * onActivityResult under RC_SIGN_IN and go to handleSignInResult. Each account obtained goes
 * through handleAccount, which stores it in GoogleSignInCache and hands an AccountInfo built from
 * it to Session.loginWithOAuth. signInClient is set from outside and must be non-null before a
 * silent or interactive sign-in is attempted.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.view.Gravity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.privirix.qcsdk.abroad.R;

/**
 * GoogleSignInHelper: Handles Google Sign-In.
 */
public final class GoogleSignInHelper {
	/**
	 * Request code shared by the sign-in intent, the resolution and the Play Services error
	 * dialog; onActivityResult reacts only to this value.
	 */
	private static final int RC_SIGN_IN = 9001;

	public GoogleSignInClient signInClient;

	public static GoogleSignInHelper instance = null;

	/**
	 * Creates the helper lazily; the second null check under the class lock keeps two threads that
	 * both saw null from each creating one.
	 */
	public static GoogleSignInHelper getInstance() {
		if (instance == null) {
			synchronized (GoogleSignInHelper.class) {
				if (instance == null) {
					instance = new GoogleSignInHelper();
				}
			}
		}

		return instance;
	}

	/**
	 * The account of the last sign-in, kept in GoogleSignInCache until logout.
	 */
	public GoogleSignInAccount getAccountInfo() {
		return GoogleSignInCache.instance.account;
	}

	public final void handleAccount(GoogleSignInAccount googleSignInAccount) {
		// Handle successful sign-in
		GoogleSignInCache.instance.account = googleSignInAccount;
		// The ID token goes both into the cache and into the AccountInfo password field passed to
		// loginWithOAuth.
		GoogleSignInCache.instance.token = googleSignInAccount.getIdToken();
		AccountInfo accountInfo = new AccountInfo();
		accountInfo.password = googleSignInAccount.getIdToken();
		accountInfo.userId = googleSignInAccount.getId();
		accountInfo.accountName = googleSignInAccount.getDisplayName();
		accountInfo.email = googleSignInAccount.getEmail();

		accountInfo.accountType = AccountInfo.AccountType.Google;
		accountInfo.loginType = AccountInfo.AccountType.Google;
		Session.instance.loginWithOAuth(accountInfo);
	}

	/**
	 * A completed task with a null account is ignored without any message. Every ApiException, a
	 * user cancel included, ends in a centered error toast naming the status code.
	 */
	public final void handleSignInResult(Activity activity, Task<GoogleSignInAccount> completedTask, int resultCode) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			// Signed in successfully
			if (null != account) {
				this.handleAccount(account);
			}
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			if (GoogleSignInStatusCodes.SIGN_IN_CANCELLED == e.getStatusCode()) {
				// User cancelled sign in on purpose
			} else {
				e.printStackTrace();
			}

			if (Activity.RESULT_CANCELED == resultCode && e.getStatusCode() == 16) {
				Log.e("ToDev", "Have you registered your app to Google for OAuth?");
			}

			// For SIGN_IN_REQUIRED the exception's own resolution is tried first. If the exception
			// is not resolvable or sending its intent fails, request stays true and the plain
			// sign-in intent is started instead; both use RC_SIGN_IN.
			if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
				// Retry sign in
				boolean request = true;
				if (e instanceof ResolvableApiException) {
					try {
						ResolvableApiException resolvableApiException = (ResolvableApiException)e;
						resolvableApiException.startResolutionForResult(activity, RC_SIGN_IN);
						request = false;
					} catch (IntentSender.SendIntentException ex) {

					}
				}
				if (request) {
					Intent signInIntent = this.signInClient.getSignInIntent();
					activity.startActivityForResult(signInIntent, RC_SIGN_IN);
				}
			}

			// Notify the user of the error
			final Context applicationContext = UiHelper.application.getApplicationContext();
			String errorMessage = applicationContext.getString(R.string.qc_login_failed) + ": "
					+ GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
			UiHelper.runOnMainThread(new ToastRunnable(errorMessage, true, Gravity.CENTER));
		}
	}

	public void signIn(Activity activity) {
		// Google Play Service
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		final Context applicationContext = UiHelper.application.getApplicationContext();
		int googlePlayService = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext);
		boolean hasError = false;

		// When availability is anything but SUCCESS, the error dialog is shown only if an activity
		// was given, and in either case sign-in stops here.
		if (googlePlayService != ConnectionResult.SUCCESS) {
			hasError = true;

			if (null != activity) {
				Dialog dialog = googleApiAvailability.getErrorDialog(activity, googlePlayService, RC_SIGN_IN,
						null);
				if (null != dialog) {
					dialog.show();
				}
			}
		}

		if (hasError) {
			return;
		}


		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
		if (null != account) {
			this.handleAccount(account);
		} else {
			// Try silent sign in
			Task<GoogleSignInAccount> task = this.signInClient.silentSignIn();

			// silentSignIn may finish at once. If the task is not yet successful, whether still
			// pending or already failed, the listener handles it, since listeners added to a
			// completed Task still run.
			if (task.isSuccessful()) {
				account = task.getResult();
				if (null != account) {
					this.handleAccount(account);
				}
			}
			else {
				task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
						try {
							GoogleSignInAccount account = task.getResult(ApiException.class);
							if (null != account) {
								GoogleSignInHelper.this.handleAccount(account);
							}
						} catch (ApiException e) {
							// Any failure of the silent attempt falls back to the interactive
							// screen; only codes other than SIGN_IN_REQUIRED are printed.
							if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
								e.printStackTrace();
							}
							// Sign in. Ask user for authentication.
							Intent signInIntent = GoogleSignInHelper.this.signInClient.getSignInIntent();
							activity.startActivityForResult(signInIntent, RC_SIGN_IN);
						}
					}
				});
			}
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Other request codes are ignored, so results meant for the host app pass through
		// untouched.
		case RC_SIGN_IN:
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			this.handleSignInResult(activity, task, resultCode);
			break;
		}
	}
}
