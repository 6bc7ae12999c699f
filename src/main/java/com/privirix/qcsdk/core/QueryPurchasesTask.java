/*
 * Carries one consume request's sku, reason and tag. When run, it asks the client for owned in-app
 * purchases and leaves the response to a QueryPurchasesListener that reads those fields.
 */
package com.privirix.qcsdk.core;

import com.android.billingclient.api.BillingClient;

public class QueryPurchasesTask implements Runnable {
    public final GoogleBilling billing;
    public final String sku;
    public final String reason;
    public final String tag;

    public QueryPurchasesTask(GoogleBilling billing, String sku, String reason, String tag) {
        this.billing = billing;
        this.sku = sku;
        this.reason = reason;
        this.tag = tag;
    }

    @Override
    public void run() {
        billing.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new QueryPurchasesListener(this));
    }
}
