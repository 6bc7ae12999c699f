/* Stand-in for Google Play Billing's Purchase (stubs/): one purchase as the stand-in's billing service reports it,
 * read from its JSON (orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken, acknowledged)
 * and signed with the Base64 SHA-256 digest of that JSON. */
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public static final class PurchaseState {
        /**
         * Only PURCHASED is defined; Play's PurchaseState also has PENDING and UNSPECIFIED_STATE.
         */
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    /** A flow buys one product, so the list holds its one product id. */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>(1);
        skus.add(json.optString("productId"));
        return skus;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
