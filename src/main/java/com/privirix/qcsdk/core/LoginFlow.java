/*
 * Runs password-based login for guest and normal accounts against the SDK server through
 * HttpClient.post. For a guest, the name cached in preferences is compared with the name the host
 * reports through SdkCallbackHolder. A match logs in again with the cached password; otherwise a
 * new guest is requested, cached and logged in. Each successful login fills the account types from
 * the reply's user_info and passes the account to Session.instance.fetchGameToken, which finishes
 * the session. updateUserInfo binds an email or phone and then posts BindUserInfoTask to the main
 * thread.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.util.Log;

import com.privirix.qcsdk.abroad.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//账号登陆
public final class LoginFlow {

    /**
     * Shared singleton. guestAccount lives on it, so the value loginAsGuest sets is the one
     * createGuestAccount later reads.
     */
    public static LoginFlow instance = new LoginFlow();

    /**
     * Guest name reported by the host and set by loginAsGuest. When non-null, createGuestAccount
     * sends it as the account field; when null, that request is posted with no body.
     */
    public String guestAccount = null;

    public void loginAsGuest(final Activity activity) {
        String cachedGuestName = LocalStorage.readPref("com.privirix.qcabroadsdk.LoginCache", "guest_acct");
        // Example: the cache holds g1 and the host reports g1, so the cached password is reused.
        // If the host reports g2 or null, the equals check fails and a new guest is created. An
        // empty cache also creates one.
        guestAccount = SdkCallbackHolder.callback.getGuestAccount();
        if (cachedGuestName != null) {
            if (!cachedGuestName.equals(guestAccount)) {
                //重新获取guest
                createGuestAccount(activity);
            } else {
                String cachedGuestPwd = LocalStorage.readPref("com.privirix.qcabroadsdk.LoginCache", "guest_password");
                AccountInfo info = new AccountInfo();
                info.accountType = AccountInfo.AccountType.Guest;
                info.accountName = cachedGuestName;
                info.password = cachedGuestPwd;
                loginWithAccount(info);
            }
        } else {
            createGuestAccount(activity);
        }
    }

    /**
     * Posts the name and password to the login endpoint. On a 200 reply that parses, it writes the
     * types, access token and expiry into info itself, so the caller's object carries the result,
     * then asks the session for a game token.
     */
    public void loginWithAccount(final AccountInfo info) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept-Language", UiHelper.getLocaleCode());
        Map<String, Object> body = new HashMap<>();
        body.put("account", info.accountName);
        body.put("password", info.password);

        HttpClient.post("https://sdk.studio.example/login", header, body, new HttpClient.ResponseListener() {
            @Override
            public void onError(String msg) {
                //连接失败 提示连接失败
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.showAlert(UiHelper.getString(R.string.qc_err_connection_timeout));
                    }
                });
            }

            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                // A non-200 status stops here after an alert that appends the code; for example, a
                // 401 shows the failure text followed by 401.
                if (response.code != HttpURLConnection.HTTP_OK) {
                    //登陆错误 提示登陆出错
                    UiHelper.showAlert(UiHelper.getString(R.string.qc_err_account_login_failed)+response.code);
                    return;
                }
                try {
                    JSONObject jsonObject = HttpClient.parseResponse(response.body, null);
                    if (jsonObject == null) {
                        return;
                    }
                    // getString, getLong and getJSONObject throw JSONException when a field is
                    // missing. The catch below only logs it, so the login stops without any alert.
                    String accessToken = jsonObject.getString("access_token");
                    long expireTime = jsonObject.getLong("expires_in");
                    JSONObject userInfo = jsonObject.getJSONObject("user_info");
                    String userInfoType = userInfo.getString("type");
                    String loginType = userInfo.optString("login_type", "");
                    // user_info.type decides the account type. Any value other than account or
                    // guest marks info as None and ends the login before any token fetch.
                    if (userInfoType.equals("account")) {
                        info.accountType = AccountInfo.AccountType.Normal;
                    } else if (userInfoType.equals("guest")) {
                        info.accountType = AccountInfo.AccountType.Guest;
                    } else {
                        info.accountType = AccountInfo.AccountType.None;
                        return;
                    }

                    // login_type is optional; an empty or unrecognised value leaves info.loginType
                    // unchanged.
                    if (loginType.equals("account")) {
                        info.loginType = AccountInfo.AccountType.Normal;
                    } else if (loginType.equals("guest")) {
                        info.loginType = AccountInfo.AccountType.Guest;
                    }

                    info.accessToken = accessToken;
                    info.expireTime = expireTime;
                    //Can login

                    Session.instance.fetchGameToken(info);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * type is used as the body key and as the selector below, so only email or phone update the
     * local copy; code is sent beside it. The request authenticates with info's access token.
     */
    public void updateUserInfo(final AccountInfo info, final String content, final String type, String code) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept-Language", UiHelper.getLocaleCode());
        header.put("Authorization", "Bearer " + info.accessToken);

        Map<String, Object> body = new HashMap<>();
        body.put(type, content);
        body.put("code", code);

        HttpClient.post("https://sdk.studio.example/user/update", header, body, new HttpClient.ResponseListener() {
            @Override
            public void onError(final String msg) {
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Network errors here show the transport message as a toast, not the fixed
                        // timeout alert the login requests use.
                        UiHelper.showShortToast(msg);
                    }
                });
            }

            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                if (response.code != HttpURLConnection.HTTP_OK) {
                    UiHelper.showAlert(UiHelper.getString(R.string.qc_err_update_user_info_failed)+response.code);
                    return;
                }

                try {
                    JSONObject jsonObject = HttpClient.parseResponse(response.body, null);
                    if (jsonObject == null) {
                        return;
                    }
                    // The server accepted the value, so it is mirrored on info before
                    // BindUserInfoTask receives it. Any other type is only logged.
                    if (type.equals("email")) {
                        info.email = content;
                    } else if (type.equals("phone")) {
                        info.phone = content;
                    } else {
                        Log.w("QcAcct", "Unknown user info type binding");
                    }
                    UiHelper.runOnMainThread(new BindUserInfoTask(Session.instance, info));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests guest credentials from the server. The body is null unless guestAccount has been
     * set.
     */
    public final void createGuestAccount(final Activity activity) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept-Language", UiHelper.getLocaleCode());

        Map<String, Object> body = null;

        if (guestAccount != null) {
            //set guest account
            body = new HashMap<>();
            body.put("account", guestAccount);
        }

        HttpClient.post("https://sdk.studio.example/guest", header, body, new HttpClient.ResponseListener() {
            @Override
            public void onError(String msg) {
                //连接失败 提示连接失败
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        UiHelper.showAlert(UiHelper.getString(R.string.qc_err_connection_timeout));
                    }
                });
            }

            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                if (response == null) {
                    return;
                }
                if (response.code != HttpURLConnection.HTTP_OK) {
                    //创建游客账号错误 打印错误
                    UiHelper.showAlert(UiHelper.getString(R.string.qc_err_create_guest_acct_failed)+ response.code);
                    return;
                }
                try {
                    JSONObject jsonObject = HttpClient.parseResponse(response.body, null);
                    if (jsonObject == null) {
                        return;
                    }
                    // Both fields are required; a missing one throws into the catch, and the guest
                    // is neither cached nor logged in.
                    String guestName = jsonObject.getString("account");
                    String guestPwd = jsonObject.getString("password");

                    AccountInfo info = new AccountInfo();
                    info.accountName = guestName;
                    info.password = guestPwd;
                    info.accountType = AccountInfo.AccountType.Guest;

                    onGuestAccountCreated(info);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Writes name and password under the same LoginCache keys that loginAsGuest reads, then logs
     * in. Because the cache is written first, a later loginAsGuest finds this guest even if this
     * login fails.
     */
    private void onGuestAccountCreated(final AccountInfo info) {
        if (info.accountType == AccountInfo.AccountType.Guest) {
            LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "guest_acct", info.accountName);
            LocalStorage.putPref("com.privirix.qcabroadsdk.LoginCache", "guest_password", info.password);
            loginWithAccount(info);
        }
    }

    public interface LoginCallback {
    }

    /**
     * Receives the submitted name and password once the server accepts a registration;
     * RegisterRequestCallback is what calls it.
     */
    public interface RegisterListener {
        void onRegistered(String name, String password);
    }

}
