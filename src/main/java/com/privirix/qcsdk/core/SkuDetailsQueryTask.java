package com.privirix.qcsdk.core;

import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * SkuDetailsQueryTask: Sends async request to fetch product/sku details.
 */
public class SkuDetailsQueryTask implements Runnable {
    public final GoogleBilling billing;
    public final SkuDetailsParams params;
    public final SkuDetailsResponseListener listener;

    /**
     * Constructs a product/sku detail query task.
     *
     * @param billing        The GoogleBilling whose client is queried.
     * @param params         Sku detail query params.
     * @param listener       Response callback.
     */
    public SkuDetailsQueryTask(GoogleBilling billing, SkuDetailsParams params, SkuDetailsResponseListener listener) {
        this.billing = billing;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Only starts the query, and results reach the listener asynchronously. The billing client
        // is read when the task runs, not at construction, so it must be set by then.
        this.billing.billingClient.querySkuDetailsAsync(this.params, this.listener);
    }
}
