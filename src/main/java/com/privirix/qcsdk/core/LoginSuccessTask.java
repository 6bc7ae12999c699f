/*
 * Finishes a successful login. If asked, it remembers a normal account in the session's cached
 * list. It writes the login type and credentials for the next start into the LoginCache
 * preferences and closes the SDK activities. When a Google account with the games scope is signed
 * in, it sets up the Play Games clients. It then reports the account as JSON to the SDK callback
 * and calls iabPurchaseUpdate. The preferences step reads the session's own account rather than
 * this task's, so for ordinal 1 the session must already hold it.
 */
package com.privirix.qcsdk.core;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.privirix.qcsdk.abroad.QCPlatform;

/**
 * LoginSuccessTask: UI task executed when login succeeds.
 * Handles caching of credentials and post-login initializations.
 */
public class LoginSuccessTask implements Runnable {
	public final Session loginManager;
	public final AccountInfo account;

	public LoginSuccessTask(Session loginManager, AccountInfo loginInfo) {
		this.loginManager = loginManager;
		this.account = loginInfo;
	}

	@Override
	public void run() {
		Session loginManager = this.loginManager;
		AccountInfo accountInfo = this.account;

		// --- Cache login info if allowed ---
		if (accountInfo.accountType == AccountInfo.AccountType.Normal && accountInfo.saveAccount) {
			String accountName = accountInfo.accountName;
			// The in-memory entry keeps an empty string when the password is not to be saved,
			// while the preference below drops the key instead.
			String password = accountInfo.savePassword ? accountInfo.password : "";
			Session.CachedAccount cachedAccount = loginManager.new CachedAccount(accountName, password);
			// Any entry equal to the new one, by CachedAccount's equality, is removed before the
			// new one is added.
			loginManager.cachedAccounts.remove(cachedAccount);
			loginManager.cachedAccounts.add(cachedAccount);
		}

		// --- Save last login type for auto-login ---
		switch (loginManager.getLoginType().ordinal()) {
		case 0:
			// No login, generate random account/password
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "none");
			// For every type except ordinal 1, last_acct and last_password hold
			// CryptoUtil.randomString output with requested lengths 8 and 16, not the account's
			// own credentials; only last_acct_type differs between these branches.
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct", CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_password", CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			break;
		case 1:
			// Normal login
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "account");
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct", loginManager.account.accountName);
			// A null value removes the key, so a password the player did not ask to keep is not stored.
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_password", loginManager.account.savePassword ? loginManager.account.password : null);
			break;
		case 2:
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "guest");
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct", CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_password", CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			break;
		case 3:
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "google");
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct", CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_password", CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			break;
		case 4:
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "facebook");
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct", CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_password", CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz"));
			break;
		default:
			break;
		}

		// --- Close login-related activities ---
		UiHelper.finishAllActivities();

		// --- Initialize Google Play Games services, e.g. for achievements ---
		// Only if user is signed in
		GoogleGamesHelper gamesHelper = GoogleGamesHelper.instance;
		// The returned instance is not used; the call only makes sure the helper exists.
		GoogleSignInHelper.getInstance();
		GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(UiHelper.application.getApplicationContext());
		// A missing or expired Google account skips the games setup, leaving gamesHelper's clients
		// as they were.
		if (lastSignedInAccount != null && !lastSignedInAccount.isExpired()) {
			Log.d("GGame", "init achievement client");
			Context applicationContext = UiHelper.application.getApplicationContext();
			GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(applicationContext);
			// Without the SCOPE_GAMES_LITE permission only a warning is logged.
			if (!GoogleSignIn.hasPermissions(signedInAccount, Games.SCOPE_GAMES_LITE)) {
				Log.w("GGame", "Game Permission not granted");
			} else {
				gamesHelper.achievementsClient = Games.getAchievementsClient(applicationContext, signedInAccount);
				gamesHelper.leaderboardsClient = Games.getLeaderboardsClient(applicationContext, signedInAccount);
				gamesHelper.gamesClient = Games.getGamesClient(applicationContext, signedInAccount);
				// The current player name arrives later through AccountNameListener, after this
				// task has already reported success.
				gamesHelper.gamesClient.getCurrentAccountName()
						.addOnSuccessListener(new AccountNameListener(gamesHelper));
			}
		}

		// --- Notify of successful login ---
		SdkCallbackHolder.callback.onLoginSuccess(loginManager.toJson(loginManager.account));
		// Called only after onLoginSuccess has returned.
		QCPlatform.getInstance().iabPurchaseUpdate();
	}
}
