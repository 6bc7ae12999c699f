/*
 * Handles the server's reply to a password-change request. A non-200 status shows an alert with
 * the status code appended. A body that parses to a JSON object triggers the supplied
 * TaskCallback. A network failure posts a timeout alert to the main thread.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.abroad.R;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ChangePasswordCallback implements HttpClient.ResponseListener {

    public final TaskCallback callback;

    public ChangePasswordCallback(LoginFlow flow, TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpClient.HttpResponse response) {
        if (response.code != HttpURLConnection.HTTP_OK) {
            //修改密码错误 提示错误
            UiHelper.showAlert(UiHelper.getString(R.string.qc_err_change_password_failed) + response.code);
            return;
        }

        try {
            JSONObject jsonObject = HttpClient.parseResponse(response.body, null);
            // A null parse result returns here without calling back, so the caller never hears of
            // it.
            if (jsonObject == null) {
                return;
            }

            if (callback != null) {
                callback.onComplete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
}
