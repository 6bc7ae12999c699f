package com.privirix.qcsdk.core;

import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * SkuDetailsQueryTask: Sends async request to fetch product/sku details.
 */
public class SkuDetailsQueryTask implements Runnable {
    public final GoogleBilling billingManager;
    public final SkuDetailsParams params;
    public final SkuDetailsResponseListener listener;

    /**
     * Constructs a product/sku detail query task.
     *
     * @param billingManager The billing manager whose client is queried.
     * @param params         Sku detail query params.
     * @param listener       Response callback.
     */
    public SkuDetailsQueryTask(GoogleBilling billingManager, SkuDetailsParams params, SkuDetailsResponseListener listener) {
        this.billingManager = billingManager;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.billingManager.billingClient.querySkuDetailsAsync(this.params, this.listener);
    }
}
