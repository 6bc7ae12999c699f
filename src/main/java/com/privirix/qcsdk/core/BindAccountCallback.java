/*
 * Handles the server reply to an account-binding request. A non-200 status shows an alert with the
 * status code appended to its message. A 200 reply is parsed as JSON and copied into the account
 * as a Normal account with its expiry and access token. A success task with that account is then
 * posted to the main thread. A transport error shows a timeout alert on the main thread.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.abroad.R;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class BindAccountCallback implements HttpClient.ResponseListener {

    public final AccountInfo account;
    public final LoginFlow.LoginCallback callback;

    public BindAccountCallback(LoginFlow loginFlow, AccountInfo account, LoginFlow.LoginCallback callback) {
        this.account = account;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpClient.HttpResponse response) {
        if (response.code != HttpURLConnection.HTTP_OK) {
            UiHelper.showAlert(UiHelper.getString(R.string.qc_err_bind_account_failed) + response.code);
            return;
        }
        try {
            JSONObject json = HttpClient.parseResponse(response.body, null);
            // A null parse result ends handling with no alert and no callback, and the account is
            // left unchanged.
            if (json == null) {
                return;
            }
            account.accountType = AccountInfo.AccountType.Normal;
            account.expireTime = json.getLong("expires_in");
            account.accessToken = json.getString("access_token");
            if (this.callback != null) {
                // The callback must be a LoginResultHandler, or this cast throws and the
                // exception is only printed.
                UiHelper.runOnMainThread(new BindAccountSuccessTask((LoginResultHandler) callback, account));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String err) {
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                UiHelper.showAlert(UiHelper.getString(R.string.qc_err_connection_timeout));
            }
        });
    }
}
