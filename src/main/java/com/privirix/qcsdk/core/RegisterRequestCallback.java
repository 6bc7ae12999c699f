/*
 * Handles the server's reply to a registration request. It keeps the submitted name and password
 * so it can pass them to the RegisterListener when the server answers 200 with a body that parses
 * to a JSON object. Other statuses show an alert with the code appended. A network error posts a
 * timeout alert on the main thread.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.abroad.R;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class RegisterRequestCallback implements HttpClient.ResponseListener {

    public final String account;
    public final String password;

    public final LoginFlow.RegisterListener listener;

    public RegisterRequestCallback(LoginFlow flow, LoginFlow.RegisterListener listener, String name, String password) {
        this.listener = listener;
        this.account = name;
        this.password = password;
    }

    @Override
    public void onResponse(HttpClient.HttpResponse response) {
        if (response.code != HttpURLConnection.HTTP_OK) {
            // register failed
            UiHelper.showAlert(UiHelper.getString(R.string.qc_err_register_failed) + response.code);
            return;
        }

        try {
            JSONObject object = HttpClient.parseResponse(response.body, null);
            // A null parse result returns without notifying the listener.
            if (object == null) {
                return;
            }

            if (listener != null) {
                listener.onRegistered(account, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String msg) {
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                UiHelper.showAlert(UiHelper.getString(R.string.qc_err_connection_timeout));
            }
        });
    }
}
