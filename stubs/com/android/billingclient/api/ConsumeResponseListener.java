/* Stand-in for Google Play Billing's ConsumeResponseListener (stubs/): receives the result of a consume and its token. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
