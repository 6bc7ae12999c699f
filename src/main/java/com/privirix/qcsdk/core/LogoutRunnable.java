/*
 * Reports a logout success, with an empty JSON object, through the callback held in
 * SdkCallbackHolder.
 */
package com.privirix.qcsdk.core;

import org.json.JSONObject;

public class LogoutRunnable implements Runnable {
    public LogoutRunnable(Session session) {

    }

    @Override
    public void run() {
        JSONObject jsonObject = new JSONObject();
        SdkCallbackHolder.callback.onLogoutSuccess(jsonObject);
    }
}
