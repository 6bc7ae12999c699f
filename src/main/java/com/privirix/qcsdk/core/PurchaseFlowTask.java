/*
 * Opens the Google Play purchase screen for already fetched SkuDetails on the given activity. It
 * must run only when the client is ready, which is why GoogleBilling schedules it through
 * runWhenReady. The purchase outcome arrives later through the client's purchases listener; this
 * task itself only reports a failure to launch.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.Locale;

public class PurchaseFlowTask implements Runnable {
    public final GoogleBilling manager;
    public final SkuDetails skuDetails;
    public final Activity activity;

    public PurchaseFlowTask(GoogleBilling manager, SkuDetails skuDetails, Activity activity) {
        this.manager = manager;
        this.skuDetails = skuDetails;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Step 2, start purchase after getting skuDetails
        BillingFlowParams.Builder billingFlowParamsBuilder =
                BillingFlowParams.newBuilder();

        billingFlowParamsBuilder.setSkuDetails(skuDetails);

        BillingResult billingResult = manager.billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
        // A failed launch goes only to the error report, with the code, the debug message and the
        // details JSON; no result reaches BillingManager here.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            HttpClient.reportError(String.format(Locale.getDefault(), "launchBillingFlow failed with code %d - %s - detail %s",
                    billingResult.getResponseCode(),
                    billingResult.getDebugMessage(),
                    skuDetails.getOriginalJson()));
        }
    }
}
