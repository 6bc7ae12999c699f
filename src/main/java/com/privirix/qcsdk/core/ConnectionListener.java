/*
 * Handles the result of each billing connection attempt. On success it runs the pending task; on
 * failure it decides whether to warn the user and report the error. For disconnects and timeouts
 * it starts another connection with the same task. Its throttling counters live on the shared
 * GoogleBilling object, so every listener built for that object counts together.
 */
package com.privirix.qcsdk.core;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.privirix.qcsdk.abroad.R;

public class ConnectionListener implements BillingClientStateListener {
    public final GoogleBilling billing;
    /**
     * Task to run once setup succeeds; it may be null, as it is when GoogleBilling.reconnect
     * builds the listener.
     */
    public final Runnable callback;

    public ConnectionListener(GoogleBilling billing, Runnable callback) {
        this.billing = billing;
        this.callback = callback;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A new error code alerts once and resets the repeat counter, and then up to three repeats
        // of that code alert again. For example, a run of five identical failures alerts four
        // times and is silent on the fifth. DEVELOPER_ERROR has its own counter and alerts only on
        // its first three occurrences.
        boolean alert = false;
        int code = billingResult.getResponseCode();
        // Alert only for the first few repeats of the same error
        if (code != BillingClient.BillingResponseCode.OK) {
            if (code == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                if (++billing.developerErrorCount <= 3) {
                    alert = true;
                }
            }
            else if (code == billing.lastErrorCode) {
                if (++billing.sameErrorRetries <= 3) {
                    alert = true;
                }
            }
            else {
                billing.lastErrorCode = code;
                billing.sameErrorRetries = 0;
                alert = true;
            }
        }

        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                if (callback != null) {
                    callback.run();
                }
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e("GIabDel", billingResult.getDebugMessage());
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                if (alert) {
                    UiHelper.showShortToast(R.string.qc_err_giab_network_down);
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // Builds a replacement client on the shared object and registers that object as
                // its purchases listener before reconnecting, so every later call through the
                // object uses the new client.
                billing.billingClient = BillingClient.newBuilder(UiHelper.application.getApplicationContext())
                        .enablePendingPurchases()
                        .setListener(billing)
                        .build();
                GoogleBilling.connectAndRun(billing, callback);
                break;

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                if (alert) {
                    UiHelper.showShortToast(R.string.qc_err_giab_timeout_conn_to_google_play);
                }
                GoogleBilling.connectAndRun(billing, callback);
                break;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                if (alert) {
                    UiHelper.showShortToast(R.string.qc_err_giab_feature_not_support);
                }
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                if (alert) {
                    UiHelper.showToast(R.string.qc_err_giab_function_not_support, true);
                }
                break;

            case BillingClient.BillingResponseCode.ERROR:
                if (alert) {
                    UiHelper.showToast(UiHelper.getString(R.string.qc_err_giab_err) + " - " + billingResult.getDebugMessage(), true);
                }
                break;
            // Unlisted codes show a toast every time, without the alert throttling.
            default:
                UiHelper.showToast(UiHelper.getString(R.string.qc_err_giab_err) + "(" + billingResult.getResponseCode() + ")", true);
                break;
        }

        // The error report uses the same throttle as the toasts, so DEVELOPER_ERROR and
        // USER_CANCELED results are still reported even though they show nothing to the user.
        if (alert) {
            HttpClient.reportError("GIab startServiceConnection finished with code " + code + " debugMessage: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Every disconnect reconnects with the same task, but only every third one shows a toast,
        // after which the count restarts: disconnects 1 and 2 are silent and 3 warns.
        ++billing.disconnectCount;
        GoogleBilling.connectAndRun(billing, callback);
        if (billing.disconnectCount >= 3) {
            UiHelper.showShortToast(R.string.qc_err_giab_disconnect_to_google_play);
            billing.disconnectCount = 0;
        }
    }
}
