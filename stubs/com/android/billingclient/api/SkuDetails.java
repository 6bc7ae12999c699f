/* Stand-in for Google Play Billing's SkuDetails (stubs/): a product's details, read from the JSON the stand-in's
 * billing service keeps for each product its host registered (BillingClient.registerProduct). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    /**
     * Package-private here; Play's SkuDetails has a public getType().
     */
    String getType() {
        return json.optString("type");
    }

    /** The price as shown to the player, e.g. "$0.99". */
    public String getPrice() {
        return json.optString("price");
    }

    /** The price in millionths of the currency unit, e.g. 990000 for 0.99. */
    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
