/*
 * Sends one acknowledge request for a single purchase to the billing client held by GoogleBilling.
 * When the client answers, the response code becomes a numeric status for
 * BillingManager.onPurchaseResult, which always receives a one-element list holding that purchase.
 * Success reports once per sku, with a status that depends on the sku's PurchaseStore entry. Each
 * failure group reports once, with the response code and the debug message in the text.
 */
package com.privirix.qcsdk.core;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

/**
 * AcknowledgePurchaseTask: Acknowledges a purchase via billing client.
 */
public class AcknowledgePurchaseTask implements Runnable {
	public final GoogleBilling billing;
	public final AcknowledgePurchaseParams params;
	public final Purchase purchase;

	public AcknowledgePurchaseTask(GoogleBilling billing, AcknowledgePurchaseParams params, Purchase purchase) {
		this.billing = billing;
		this.params = params;
		this.purchase = purchase;
	}

	@Override
	public void run() {
		// acknowledgePurchase returns at once, so run() itself reports nothing; the listener below
		// runs later, when the client replies.
		this.billing.billingClient.acknowledgePurchase(this.params, new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();

				// onPurchaseResult takes a list, so the single purchase is wrapped; the same list
				// is reused for every call below.
				ArrayList<Purchase> purchases = new ArrayList<>();
				purchases.add(purchase);
				switch (responseCode) {
				case BillingClient.BillingResponseCode.OK: {
					// Acknowledge success
					for (String sku : purchase.getSkus()) {
						PurchaseStore store = PurchaseStore.instance;
						// Unknown skus count as consumable, a missing sku does not
						boolean consumable;
						if (sku == null) {
							consumable = false;
						} else if (store.entries.containsKey(sku)) {
							PurchaseStore.Entry entry = store.entries.get(sku);
							consumable = entry == null || entry.consumable;
						} else {
							consumable = true;
						}
						BillingManager.onPurchaseResult(purchases, consumable ? 7 : 1, "", "Acknowledge pass");
					}
				}
				break;
				// All three service-level failures share status 5.
				case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
					// Service time out
					BillingManager.onPurchaseResult(purchases, 5, "",
							"Acknowledge failed " + responseCode
									+ " " + billingResult.getDebugMessage());
				}
				break;
				case BillingClient.BillingResponseCode.USER_CANCELED: {
					// Canceled
					BillingManager.onPurchaseResult(purchases, 3, "",
							"Acknowledge failed " + responseCode
									+ " " + billingResult.getDebugMessage());
				}
				break;
				// These report 7, the same status the OK branch uses for a consumable sku; only
				// the message text differs.
				case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
					// Not supported
					BillingManager.onPurchaseResult(purchases, 7, "",
							"Acknowledge failed " + responseCode
									+ " " + billingResult.getDebugMessage());
				}
				break;
				case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
					BillingManager.onPurchaseResult(purchases, 9, "",
							"Acknowledge failed " + responseCode
									+ " " + billingResult.getDebugMessage());
				}
				break;
				case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
					BillingManager.onPurchaseResult(purchases, 6, "",
							"Acknowledge failed " + responseCode
									+ " " + billingResult.getDebugMessage());
				}
				break;
				// ITEM_ALREADY_OWNED has no branch of its own and falls into the default,
				// reporting -1.
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				default: {
					// Failed
					BillingManager.onPurchaseResult(purchases, -1, "",
							"Acknowledge failed " + responseCode
									+ " " + billingResult.getDebugMessage());
				}
				break;
				}
			}
		});
	}
}
