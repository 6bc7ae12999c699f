/*
 * Handles the owned in-app purchase query made for a consume request. On success it refreshes
 * PurchaseStore with the returned list and consumes the purchase that contains the task's sku.
 * Otherwise it maps the billing code to an SDK status sent through BillingManager.onConsumeResult,
 * and connection errors also start the whole consume-or-query step again.
 */
package com.privirix.qcsdk.core;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class QueryPurchasesListener implements PurchasesResponseListener {
    public final QueryPurchasesTask task;

    public QueryPurchasesListener(QueryPurchasesTask task) {
        this.task = task;
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<Purchase> list) {
        int code = billingResult.getResponseCode();

        int QCSdkCode;
        String QCSdkResultMsg = "Consume query failed " + code + " " + billingResult.getDebugMessage();
        switch(code) {
            case BillingClient.BillingResponseCode.OK:
                // fallthrough
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // ITEM_ALREADY_OWNED is treated as success, and if several purchases contain the
                // sku, the last one in the list is consumed.
                PurchaseStore.instance.refreshPurchases(list);
                Purchase targetPurchase = null;
                if (list != null) {
                    for (Purchase purchase : list) {
                        if (purchase.getSkus().contains(task.sku)) {
                            targetPurchase = purchase;
                        }
                    }
                }

                if (targetPurchase != null) {
                    task.billing.consumePurchase(targetPurchase, task.reason);
                }
                else {
                    // No owned purchase holds the sku, so status 9 is reported and nothing is
                    // consumed.
                    BillingManager.onConsumeResult(null, task.sku, 9, task.tag, QCSdkResultMsg);
                }
                return;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // fallthrough
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                // fallthrough
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                // The retry checks the store first and consumes directly if it already holds the
                // purchase, otherwise it queries again. Status 5 is still reported at once, so the
                // caller can receive both this failure and the retry's later result.
                task.billing.consumeOrQueryPurchase(task.sku, task.reason, task.tag);
                QCSdkCode = 5;
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // fallthrough
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // fallthrough
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                // fallthrough
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                QCSdkCode = 6;
                break;

            // Unlisted codes report status -1 and return before the shared report below.
            default:
                BillingManager.onConsumeResult(null, task.sku, -1, task.tag, QCSdkResultMsg);
                return;
        }

        BillingManager.onConsumeResult(null, task.sku, QCSdkCode, task.tag, QCSdkResultMsg);
    }
}
