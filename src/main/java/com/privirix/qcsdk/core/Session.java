/*
 * Holds the SDK's current account as a singleton and routes the login paths to it. loginWithType
 * picks a route for each account type, including auto-login from the last type cached in
 * preferences. The OAuth, password and guest logins all end in fetchGameToken, whose success calls
 * onGameTokenFetched to install the account, refresh its details and post LoginSuccessTask.
 * Network callbacks replace or update the account, so reads of it go through blocks synchronized
 * on the instance. The class also loads the encrypted cached-account list, registers and binds
 * accounts, and logs out per provider.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.LoginActivity;
import com.privirix.qcsdk.abroad.activity.RegisterActivity;
import com.privirix.qcsdk.abroad.activity.SlimeLegacyLogin;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Session {

    /**
     * LoginFlow and the static helpers below reach the session through this instance or through a
     * Session parameter.
     */
    public static final Session instance = new Session();

    /**
     * The current account. onGameTokenFetched and clearAccount replace it as a whole, and
     * fetchUserInfo updates its fields, all under the instance lock.
     */
    public AccountInfo account = new AccountInfo();

    /**
     * The session starts logged out; login restores the last account through loginWithType(None).
     */
    public AccountInfo loadAccount() {
        return new AccountInfo();
    }

    /**
     * Lazy cache of stored accounts. It stays null until getCachedCount or getCachedAccounts first
     * loads it; after that, neither of those methods reloads it.
     */
    public ArrayList<CachedAccount> cachedAccounts = null;

    /**
     * Loads the cache on first use, so calling this first makes the index lookups below usable.
     */
    public int getCachedCount() {
        if (cachedAccounts == null) {
            cachedAccounts = getCachedAccounts();
        }
        return cachedAccounts.size();
    }

    /**
     * This lookup relies on cachedAccounts already being loaded. An index outside 0..size-1
     * returns null; for example, index 2 with two entries.
     */
    public String getCachedAccountName(int index) {
        if (index >= 0 && index < cachedAccounts.size()) {
            return cachedAccounts.get(index).accountName;
        }
        return null;
    }

    public String getCachedPassword(int index) {
        if (index >= 0 && index < cachedAccounts.size()) {
            return cachedAccounts.get(index).password;
        }
        return null;
    }

    /**
     * Builds the list from the CacheAcctList preferences. cache_size gives the entry count n.
     * Entry i is stored under the MD5 hex of cache_acct_i and of cache_pwd_i, and each value is
     * AES-decrypted with the key passed below.
     */
    public final ArrayList<CachedAccount> getCachedAccounts() {
        if (cachedAccounts != null) {
            return cachedAccounts;
        }

        // A missing cache_size means nothing was stored; the empty list is cached and returned.
        String cacheCountStr = LocalStorage.readPref("com.privirix.qcabroadsdk.CacheAcctList", "cache_size");
        if (cacheCountStr == null) {
            return cachedAccounts = new ArrayList<>();
        }

        // cache_size must be a decimal integer. Otherwise parseInt throws NumberFormatException,
        // which is not caught here.
        int cacheCount = Integer.parseInt(cacheCountStr);

        // Keys are interleaved. For n=2 the array is cache_acct_0, cache_pwd_0, cache_acct_1,
        // cache_pwd_1, so entry i's name sits at 2i and its password at 2i+1.
        String[] entryKeyNames = new String[cacheCount * 2];
        for (int i = 0; i < cacheCount; i++) {
            entryKeyNames[i * 2] = String.format(java.util.Locale.US, "cache_acct_%d", i);
            entryKeyNames[i * 2 + 1] = String.format(java.util.Locale.US, "cache_pwd_%d", i);
        }

        // The stored keys are hashed, so each plain key name is replaced by its MD5 hex before
        // lookup.
        for (int i = 0, count = entryKeyNames.length; i < count; i++) {
            entryKeyNames[i] = CryptoUtil.md5Hex(entryKeyNames[i]);
        }

        Context context = UiHelper.application.getApplicationContext();
        SharedPreferences preferences= context.getSharedPreferences("com.privirix.qcabroadsdk.CacheAcctList", Context.MODE_PRIVATE);

        ArrayList<String> cached = new ArrayList<>(entryKeyNames.length);

        for (String entryKey : entryKeyNames) {
            // A missing key yields null, which keeps its slot so the pairing by index still holds.
            cached.add(preferences.getString(entryKey, null));
        }
        String[] accountPasswordEntry = cached.toArray(new String[]{});
        // Any single decryption failure discards the whole list rather than keeping partly
        // decrypted entries.
        try {
            for (int i = 0; i < accountPasswordEntry.length; i++) {
                if (accountPasswordEntry[i] != null) {
                    accountPasswordEntry[i] = CryptoUtil.aesDecrypt(accountPasswordEntry[i], "PREFS_KEY_16BYTE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            accountPasswordEntry = null;
        }

        if (accountPasswordEntry == null) {
            return cachedAccounts = new ArrayList<>();
        }

        // Entries whose preference was missing become CachedAccount objects with null fields.
        cachedAccounts = new ArrayList<>(cacheCount);
        for (int i = 0; i < cacheCount; i++) {
            CachedAccount cachedAcc = new CachedAccount(accountPasswordEntry[i * 2],
                    accountPasswordEntry[i * 2 + 1]);
            cachedAccounts.add(cachedAcc);
        }
        return cachedAccounts;
    }

    /**
     * 登陆/注册
     *
     * @param type       账号类型
     * @param myActivity 发起登陆的Activity
     */
    public void loginWithType(Activity myActivity, AccountInfo.AccountType type) {
        // Each case either opens a screen or starts an asynchronous login; the outcome arrives
        // through the flows' callbacks, not through this method.
        switch (type) {
            case Normal:
                UiHelper.startActivity(myActivity, LoginActivity.class);
                break;
            case Guest:
                LoginFlow.instance.loginAsGuest(myActivity);
                break;
            case Google:
                GoogleSignInHelper.getInstance().signIn(myActivity);
                break;
            case Facebook:
                FacebookLogin.getInstance().login(myActivity);
                break;
            case None:
                // automatically login with last account, or fallback by
                // displaying login alert
                String lastTypeStr = LocalStorage.readPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type");
                // default fallback to show login alert
                Class<?> targetClz = !GlobalFlags.legacyLoginMode ? LoginActivity.class : SlimeLegacyLogin.class;
                // Only account, guest, google and facebook trigger automatic login. Any other
                // stored value falls through to the screen chosen above, as does an account entry
                // in legacy mode or one without a saved password.
                if (lastTypeStr != null && !lastTypeStr.equals("none")) {
                    // has previous logged account
                    if (lastTypeStr.equals("account")) {
                        String lastPwd = LocalStorage.readPref("com.privirix.qcabroadsdk.LoginCache", "last_password");
                        if (!GlobalFlags.legacyLoginMode && lastPwd != null) {
                            String lastAccount = LocalStorage.readPref("com.privirix.qcabroadsdk.LoginCache", "last_acct");
                            // outside legacy mode, log in again with the last account if its password was kept
                            AccountInfo info = new AccountInfo();
                            info.accountType = AccountInfo.AccountType.Normal;
                            info.accountName = lastAccount;
                            info.password = lastPwd;
                            info.savePassword = true;
                            LoginFlow.instance.loginWithAccount(info);
                            return;
                        }
                        // else show the legacy or login screen anyway
                    } else if (lastTypeStr.equals("guest")) {
                        LoginFlow.instance.loginAsGuest(myActivity);
                        return;
                    } else if (lastTypeStr.equals("google")) {
                        GoogleSignInHelper.getInstance().signIn(myActivity);
                        return;
                    } else if (lastTypeStr.equals("facebook")) {
                        FacebookLogin.getInstance().login(myActivity);
                        return;
                    }
                }
                // else show default login alert
                UiHelper.startActivity(myActivity, targetClz);
                break;
            default:
                Log.e("QCLogin", "Unrecognized login type");
                break;
        }
    }

    /**
     * Posts the name and password to the register endpoint. On success the listener does one of
     * three things: it binds the new account to the current session when bindDevice is set,
     * returns the credentials as a RegisterActivity's result, or shows a success dialog.
     */
    public void register(final Activity activity, final AccountInfo accountInfo) {
        LoginFlow flow = LoginFlow.instance;
        String registerName = accountInfo.accountName;
        String registerPassword = accountInfo.password;
        LoginFlow.RegisterListener listener = new LoginFlow.RegisterListener() {
            @Override
            public void onRegistered(String name, String password) {
                // bindDevice takes precedence: the credentials go to bindAccount, and no activity
                // result is set.
                if (accountInfo.bindDevice) {
                    Session.this.bindAccount(accountInfo.accountName, accountInfo.password);
                    return;
                }
                if (activity instanceof RegisterActivity) {
                    RegisterActivity registerActivity = (RegisterActivity) activity;
                    // 将注册的账号密码返回给调用方
                    Intent result = new Intent();
                    result.putExtra("account", accountInfo.accountName);
                    result.putExtra("password", accountInfo.password);
                    registerActivity.setResult(Activity.RESULT_OK, result);
                    registerActivity.finish();
                    // Zero animation resources make the register screen close without a
                    // transition.
                    registerActivity.overridePendingTransition(0, 0);
                } else {
                    UiHelper.showDialog(UiHelper.getString(R.string.qc_msg_register_success),
                            2, UiHelper.getTopActivity());
                }
            }
        };

        Map<String, String> header = new HashMap<>();
        header.put("Accept-Language", UiHelper.getLocaleCode());
        Map<String, Object> body = new HashMap<>();
        body.put("account", registerName);
        body.put("password", registerPassword);
        HttpClient.post("https://sdk.studio.example/register", header, body,
                new RegisterRequestCallback(flow, listener, registerName, registerPassword));
    }

    /**
     * 绑定账号
     *
     * @param name     用户名
     * @param password 用户密码
     */
    public void bindAccount(String name, String password) {
        // Binding goes ahead only when the login type is neither Normal nor None, for example a
        // guest or social login. The request authenticates with the current access token and
        // includes the game id.
        switch (getLoginType()) {
            case Normal:
                UiHelper.showShortToast("Bind with a normal account, ignore");
                break;
            case None:
                UiHelper.showShortToast("Need login");
                break;
            default:
                AccountInfo info = new AccountInfo();
                info.accountName = name;
                info.password = password;

                LoginFlow flow = LoginFlow.instance;
                AccountInfo current = this.account;
                LoginResultHandler listener = new LoginResultHandler(this);
                Map<String, String> header = new HashMap<>();
                header.put("Accept-Language", UiHelper.getLocaleCode());
                header.put("Authorization", "Bearer " + current.accessToken);
                Map<String, Object> body = new HashMap<>();
                body.put("account", info.accountName);
                body.put("password", info.password);
                body.put("game_id", UiHelper.getAppId());
                HttpClient.post("https://sdk.studio.example/user/bind", header, body,
                        new BindAccountCallback(flow, info, listener));
                break;

        }

    }

    /**
     * Uses the same type gate as bindAccount. For an eligible login it opens RegisterActivity with
     * mode 2 through runOnUiThread.
     */
    public void promptBindAccount(Activity activity) {
        switch (getLoginType()) {
            case None:
                UiHelper.showShortToast(UiHelper.getString(R.string.qc_msg_need_login));
                break;
            case Normal:
                UiHelper.showShortToast(UiHelper.getString(R.string.qc_msg_normal_account_already));
                break;
            default:
                Intent intent = new Intent(activity, RegisterActivity.class);
                intent.putExtra("mode", 2);
                activity.runOnUiThread(new StartActivityTask(activity, intent));
                return;
        }
    }

    /**
     * Exchanges a Google or Facebook credential for an SDK access token. info.userId is sent as
     * the OAuth id, and info.password carries the provider token. On success the chain continues
     * into fetchGameToken.
     */
    public void loginWithOAuth(final AccountInfo info) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept-Language", UiHelper.getLocaleCode());

        Map<String, Object> body = new HashMap<>();
        body.put("oauth_id", info.userId);
        body.put("game_id", UiHelper.getAppId());
        body.put("platform", "android");
        // Only Google sends an email, and only when one is known. A type other than Google or
        // Facebook sends neither a token nor a channel.
        if (info.accountType.equals(AccountInfo.AccountType.Google)) {
            body.put("oauth_token", info.password);
            String email = info.email;
            if (email != null) {
                body.put("email", email);
            }
            body.put("channel", "google");
        } else if (info.accountType.equals(AccountInfo.AccountType.Facebook)) {
            body.put("oauth_token", info.password);
            body.put("channel", "facebook");
        }

        UiHelper.showTopOverlay();
        // legacyMode is captured from the global flag now, so onGameTokenFetched can tell that
        // this login began as a legacy bind.
        info.legacyMode = GlobalFlags.legacyBinding;

        HttpClient.post("https://sdk.studio.example/socialite", header, body, new HttpClient.ResponseListener() {
            @Override
            public void onError(final String msg) {
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.showShortToast(msg);
                    }
                });
                UiHelper.dismissTopOverlay();
                // The failure paths here call logoutAccount, so the provider sign-in does not
                // outlive a failed SDK login.
                logoutAccount(Session.this, info);
            }

            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                if (response.code != HttpURLConnection.HTTP_OK) {
                    UiHelper.showAlert(UiHelper.getString(R.string.qc_err_oauth_to_sdk_server_failed) + response.code);
                    logoutAccount(Session.this, info);
                    return;
                }

                try {
                    JSONObject jsonObject = HttpClient.parseResponse(response.body, null);
                    if (jsonObject == null) {
                        logoutAccount(Session.this, info);
                        return;
                    }
                    info.accessToken = jsonObject.getString("access_token");
                    fetchGameToken(info);
                } catch (Exception e) {
                    e.printStackTrace();
                    UiHelper.dismissTopOverlay();
                    logoutAccount(Session.this, info);
                }
            }
        });
    }

    /**
     * Common last step of the password and OAuth logins. It trades the SDK access token for a game
     * token for this app id, then hands the completed info to onGameTokenFetched.
     */
    public void fetchGameToken(final AccountInfo info) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept-Language", UiHelper.getLocaleCode());
        header.put("Authorization", "Bearer " + info.accessToken);

        Map<String, Object> body = new HashMap<>();
        body.put("game_id", UiHelper.getAppId());

        HttpClient.post("https://sdk.studio.example/game-token", header, body, new HttpClient.ResponseListener() {
            @Override
            public void onError(final String msg) {
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.showShortToast(msg);
                    }
                });
                UiHelper.dismissTopOverlay();
                logoutAccount(Session.this, info);
            }

            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                // A null response returns here without touching the overlay or the provider
                // session.
                if (response == null) return;
                if (response.code != HttpURLConnection.HTTP_OK) {
                    UiHelper.showAlert(UiHelper.getString(R.string.qc_err_fetch_token_failed)+ response.code);
                    logoutAccount(Session.this, info);
                    return;
                }

                try {
                    JSONObject jsonObject = HttpClient.parseResponse(response.body, null);
                    if (jsonObject == null) {
                        logoutAccount(Session.this, info);
                        return;
                    }

                    // token is required; a missing field throws into the catch below.
                    String gameToken = jsonObject.getString("token");
                    info.gameToken = gameToken;

                    // Only a login_type that parses to something other than None replaces
                    // info.loginType; otherwise the value from the earlier login reply stays.
                    String loginTypeStr = jsonObject.optString("login_type", "");
                    AccountInfo.AccountType loginType = AccountInfo.parseAccountType(loginTypeStr);
                    if (loginType != AccountInfo.AccountType.None) {
                        info.loginType = loginType;
                    }

                    // The flag is set before onGameTokenFetched, so the account installed there
                    // already carries it.
                    info.gameTokenFetched = true;

                    onGameTokenFetched(Session.this, info);

                } catch (Exception e) {
                    e.printStackTrace();
                    UiHelper.dismissTopOverlay();
                }
            }
        });
    }


    /**
     * Each non-null contact is sent as its own update on a copy of the current account. Giving
     * both email and phone sends two requests with the same code.
     */
    public void bindContacts(String code, String email, String phone) {
        if (email != null) {
            AccountInfo info = new AccountInfo(account);
            LoginFlow.instance.updateUserInfo(info, email, "email", code);
        }
        if (phone != null) {
            AccountInfo info = new AccountInfo(account);
            LoginFlow.instance.updateUserInfo(info, phone, "phone", code);
        }
    }

    /**
     * Normal and Guest clear the session directly. Facebook and Google go through provider
     * sign-out, and their helpers clear the session directly when there is no provider session to
     * end. last_acct_type becomes none in every case, so the next loginWithType(None) shows the
     * login screen instead of logging in automatically.
     */
    public void logout() {
        switch (getLoginType()) {
            case Normal:
            case Guest:
                instance.clearAccount();
                break;
            case Facebook:
                logoutFacebook();
                break;
            case Google: {
                GoogleSignInCache cache = GoogleSignInCache.instance;
                // Drops the cached Google sign-in before the sign-out request.
                cache.account = null;
                cache.token = null;
                logoutGoogle();
                break;
            }
        }
        LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "none");
    }

    /**
     * The accessors lock the instance, so each read sees the account reference most recently set
     * by a network callback.
     */
    public String getAccessToken() {
        synchronized (this) {
            return account.accessToken;
        }
    }

    public String getAccountName() {
        synchronized (this) {
            return account.accountName;
        }
    }

    public AccountInfo.AccountType getLoginType() {
        synchronized (this) {
            return account.accountType;
        }
    }

    /**
     * Two outcomes. During a legacy bind, meaning the global flag is set and this login captured
     * it, the flag is cleared and the account JSON, tagged with mode legacyBind, goes to the host
     * as a bind result; the session account is not replaced. Otherwise the account becomes
     * current, its details are fetched, and LoginSuccessTask runs on the main thread.
     */
    public static void onGameTokenFetched(Session manager, AccountInfo accountInfo) {
        if (GlobalFlags.legacyBinding && accountInfo.legacyMode) {
            GlobalFlags.legacyBinding = false;
            try {
                JSONObject jsonObject = manager.toJson(accountInfo);
                if (jsonObject != null) {
                    jsonObject.put("mode", "legacyBind");
                    SdkCallbackHolder.callback.onBindAccountSuccess(jsonObject);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        } else {
            synchronized (manager) {
                // The account is installed before fetchUserInfo, because that method reads the
                // access token from the current account.
                manager.account = accountInfo;
            }
            manager.fetchUserInfo();

            UiHelper.runOnMainThread(new LoginSuccessTask(manager, accountInfo));

        }
    }

    /**
     * Only Google and Facebook logins are signed out of their provider; other types are left as
     * they are.
     */
    public static void logoutAccount(Session manager, AccountInfo info) {
        if (info.accountType.equals(AccountInfo.AccountType.Google)) {
            logoutGoogle();
        } else if (info.accountType.equals(AccountInfo.AccountType.Facebook)) {
            logoutFacebook();
        }
    }

    /**
     * Runs the user-info GET on a new thread. On a 200 JSON reply it writes type, email and phone
     * into the account that is current when the reply arrives. A missing email or phone becomes an
     * empty string; a missing type throws, and the update is skipped.
     */
    public final void fetchUserInfo() {
        if (getAccessToken() == null) {
            Log.w("QcAcct", "Query account before login, ignore");
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", UiHelper.getLocaleCode());
        headers.put("Authorization", "Bearer " + getAccessToken());

        HttpClient.ResponseListener fetchUserListener = new HttpClient.ResponseListener() {
            @Override
            public void onError(String msg) {
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.showShortToast(msg);
                    }
                });
            }

            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                if (response.code != HttpURLConnection.HTTP_OK) {
                    UiHelper.showAlert(UiHelper.getString(R.string.qc_err_query_user_info_failed)+ response.code);
                    return;
                }

                try {
                    JSONObject jsonObject = HttpClient.parseResponse(response.body, null);
                    if (jsonObject == null) {
                        return;
                    }

                    String email = jsonObject.optString("email", "");
                    String phone = jsonObject.optString("phone", "");
                    String accountTypeStr = jsonObject.getString("type");

                    AccountInfo.AccountType accountType = AccountInfo.parseAccountType(accountTypeStr);
                    // The account is re-read under the lock, so if it was replaced in the
                    // meantime, the new one receives these values.
                    synchronized (Session.this) {
                        AccountInfo current = Session.this.account;
                        current.accountType = accountType;
                        current.email = email;
                        current.phone = phone;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Thread httpGetTask = new Thread(new HttpsGetTask(null, "https://sdk.studio.example/user/info", headers, fetchUserListener));
        httpGetTask.start();
    }

    /**
     * Serialises the fields the host receives: name, game token, account type, login type and
     * expiry. Both type switches use the same mapping, and any unlisted type is written as None.
     * Returns null only when building the JSON fails.
     */
    public final JSONObject toJson(AccountInfo info) {
        try {
            JSONObject jsonObject = new JSONObject();
            synchronized (this) {
                String accountTypeStr;
                switch (info.accountType) {
                    case Normal:
                        accountTypeStr = "PriviRix";
                        break;
                    case Google:
                        accountTypeStr = "Google";
                        break;
                    case Facebook:
                        accountTypeStr = "Facebook";
                        break;
                    case Guest:
                        accountTypeStr = "Guest";
                        break;
                    default:
                        accountTypeStr = "None";
                        break;
                }

                String loginTypeStr;
                switch (info.loginType) {
                    case Normal:
                        loginTypeStr = "PriviRix";
                        break;
                    case Google:
                        loginTypeStr = "Google";
                        break;
                    case Facebook:
                        loginTypeStr = "Facebook";
                        break;
                    case Guest:
                        loginTypeStr = "Guest";
                        break;
                    default:
                        loginTypeStr = "None";
                        break;
                }

                jsonObject.put("name", info.accountName);
                jsonObject.put("token", info.gameToken);
                jsonObject.put("type", accountTypeStr);
                jsonObject.put("login_type", loginTypeStr);
                jsonObject.put("expire_time", info.expireTime);
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * While a legacy bind is pending, a logout only clears that flag and keeps the account.
     * Otherwise a logged-in account is replaced with a fresh one and LogoutRunnable runs on the
     * main thread. A session already at None does nothing, so repeated calls have no further
     * effect.
     */
    public void clearAccount() {
        if (GlobalFlags.legacyBinding) {
            GlobalFlags.legacyBinding = false;
            return;
        }

        if (getLoginType() != AccountInfo.AccountType.None) {
            AccountInfo info = new AccountInfo();
            synchronized (this) {
                this.account = info;
            }
            UiHelper.runOnMainThread(new LogoutRunnable(this));
        }
    }

    /**
     * A live Facebook token is logged out through LoginManager. With no token, or an expired one,
     * the session is cleared directly.
     */
    private static void logoutFacebook() {
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        if (currentAccessToken != null && !currentAccessToken.isExpired()) {
            LoginManager.getInstance().logOut();
        } else {
            instance.clearAccount();
        }
    }

    /**
     * When a Google client exists, sign-out completes asynchronously and SignOutCompleteListener
     * receives the helper; without a client, the session is cleared at once.
     */
    private static void logoutGoogle() {
        GoogleSignInHelper helper = GoogleSignInHelper.getInstance();
        GoogleSignInClient client = helper.signInClient;
        if (client != null) {
            client.signOut().addOnCompleteListener(new SignOutCompleteListener(helper));
        } else {
            instance.clearAccount();
        }
    }

    /**
     * One stored credential pair; either field may be null when its preference entry was missing.
     */
    public class CachedAccount {
        public String accountName;
        public String password;

        public CachedAccount(String name, String password) {
            this.accountName = name;
            this.password = password;
        }

        /**
         * Equality compares account names only, so two entries with different passwords are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (obj instanceof CachedAccount) {
                return this.accountName.equals(((CachedAccount) obj).accountName);
            }
            return false;
        }
    }

}
