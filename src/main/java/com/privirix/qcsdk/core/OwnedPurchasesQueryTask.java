/*
 * Queries the purchases of one product type from the billing client and passes the returned list
 * to GoogleBilling.acknowledgePurchases. For subscriptions it first checks support; if support is
 * missing, it shows a toast and queries nothing.
 */
package com.privirix.qcsdk.core;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * OwnedPurchasesQueryTask: Queries purchases and forwards them to GoogleBilling for acknowledgement.
 */
public class OwnedPurchasesQueryTask implements Runnable {
	public final GoogleBilling billing;
	public final String purchaseType;

	public OwnedPurchasesQueryTask(GoogleBilling billing, String productType) {
		this.billing = billing;
		this.purchaseType = productType;
	}

	@Override
	public void run() {
		if (this.purchaseType.equals(BillingClient.SkuType.SUBS)) {
			// Check if subscript is support
			if (!GoogleBilling.isSubscriptionSupported(billing)) {
				UiHelper.showShortToast("Subscript Iab not supported");
				return;
			}
		}

		this.billing.billingClient.queryPurchasesAsync(this.purchaseType, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<Purchase> purchases) {
				// billingResult is not read, so the list is forwarded whatever the response code;
				// this callback runs when the client replies, after run() has returned.
				billing.acknowledgePurchases(purchases);
			}
		});
	}
}
