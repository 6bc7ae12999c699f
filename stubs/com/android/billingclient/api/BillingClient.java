/* Stand-in for Google Play Billing's BillingClient (stubs/): a plain billing service inside the process. A client
 * connects at once; the service serves the details of the products its host registers (registerProduct), answers
 * every purchase flow unpaid (USER_CANCELED) unless a test approved it beforehand (approveNextPurchase), and keeps a
 * bought product owned, acknowledged or not, until it is consumed. Like Play's client, it answers every listener on
 * the main looper. The service's state belongs to the process, as Play's does to the device, so a rebuilt client
 * sees what an earlier one bought. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    /** Product ids one details query may name, the bound GoogleBilling's MAX_SKUS keeps to. */
    private static final int MAX_SKUS_PER_QUERY = 20;

    // The service's side, shared by every client of the process.
    private static final Map<String, String> products = new LinkedHashMap<>();   // sku -> details JSON
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();  // token -> purchase JSON
    private static boolean approveNext = false;
    private static int orderCount = 0;
    private static final Random random = new Random();

    /**
     * For the host or a test: makes a product known to the service, so details queries return it and flows can buy
     * it. A later call for the same sku replaces it. Example: registerProduct("gem_1", SkuType.INAPP, "$0.99", 990000,
     * "USD").
     */
    public static synchronized void registerProduct(String sku, String type, String price, long priceAmountMicros, String currencyCode) {
        JSONObject details = new JSONObject();
        try {
            details.put("productId", sku);
            details.put("type", type);
            details.put("price", price);
            details.put("price_amount_micros", priceAmountMicros);
            details.put("price_currency_code", currencyCode);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        products.put(sku, details.toString());
    }

    /**
     * For tests only (nothing in the program calls it): the next purchase flow launched is paid. Each flow takes the
     * approval, paid or not, so every later flow is unpaid again until the next call.
     */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** For tests only: forgets the registered products, everything bought and a waiting approval. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        approveNext = false;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Every purchase of the stand-in completes at once, so none is ever pending. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // Builds even without enablePendingPurchases or a listener, where Play's build()
            // throws IllegalArgumentException.
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                // Setup always succeeds and onBillingServiceDisconnected is never called, unlike
                // Play's client, whose connection can fail or drop.
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // The feature name is ignored: once connected every feature gives OK, while Play answers
        // per feature and device.
        return ready ? new BillingResult(BillingResponseCode.OK, "") : disconnected();
    }

    /** Answers the registered products among the ids asked for, of the type asked for, in the order asked. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result;
        final List<SkuDetails> found = new ArrayList<>();
        if (!ready) {
            result = disconnected();
        } else if (params.skus.size() > MAX_SKUS_PER_QUERY) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "More than " + MAX_SKUS_PER_QUERY + " product ids in one query");
        } else {
            synchronized (BillingClient.class) {
                for (String sku : params.skus) {
                    String json = products.get(sku);
                    if (json != null) {
                        SkuDetails details = parseDetails(json);
                        if (details.getType().equals(params.type)) {
                            found.add(details);
                        }
                    }
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, result.getResponseCode() == BillingResponseCode.OK ? found : null);
            }
        });
    }

    /**
     * Shows no screen: the flow's outcome goes to the client's PurchasesUpdatedListener. A product still owned is
     * refused (ITEM_ALREADY_OWNED); otherwise the buyer cancels (USER_CANCELED) unless a test approved this flow,
     * which buys the product and hands over its Purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored: no purchase screen opens, unlike Play, which shows its own.
        if (!ready) {
            return disconnected();
        }
        final BillingResult outcome;
        final List<Purchase> bought;
        String sku = params.skuDetails.getSku();
        synchronized (BillingClient.class) {
            boolean paid = approveNext;
            approveNext = false;
            if (findOwned(sku) != null) {
                outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + sku);
                bought = null;
            } else if (!paid) {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid");
                bought = null;
            } else {
                JSONObject record = new JSONObject();
                try {
                    record.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), ++orderCount));
                    record.put("packageName", context.getPackageName());
                    record.put("productId", sku);
                    record.put("purchaseTime", System.currentTimeMillis());
                    record.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                    record.put("purchaseToken", UUID.randomUUID().toString());
                    record.put("acknowledged", false);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                owned.put(record.optString("purchaseToken"), record);
                bought = new ArrayList<>(1);
                bought.add(toPurchase(record));
                outcome = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(outcome, bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result;
        if (!ready) {
            result = disconnected();
        } else {
            synchronized (BillingClient.class) {
                JSONObject record = owned.get(params.purchaseToken);
                if (record == null) {
                    result = notOwned();
                } else {
                    try {
                        record.put("acknowledged", true);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    result = new BillingResult(BillingResponseCode.OK, "");
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** A consumed product is owned no more, so it can be bought again. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result;
        if (!ready) {
            result = disconnected();
        } else {
            synchronized (BillingClient.class) {
                result = owned.remove(params.purchaseToken) == null ? notOwned() : new BillingResult(BillingResponseCode.OK, "");
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    /** Answers every owned (bought, not consumed) purchase of products of the type asked for. */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        final BillingResult result;
        final List<Purchase> found = new ArrayList<>();
        if (!ready) {
            result = disconnected();
        } else {
            synchronized (BillingClient.class) {
                for (JSONObject record : owned.values()) {
                    String json = products.get(record.optString("productId"));
                    if (json != null && parseDetails(json).getType().equals(skuType)) {
                        found.add(toPurchase(record));
                    }
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    private static JSONObject findOwned(String sku) {
        for (JSONObject record : owned.values()) {
            if (sku.equals(record.optString("productId"))) {
                return record;
            }
        }
        return null;
    }

    /** The purchase as it stands now, signed with the Base64 SHA-256 digest of its JSON. */
    private static Purchase toPurchase(JSONObject record) {
        String json = record.toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            // This signature is a Base64 SHA-256 digest, not Play's RSA signature, so checking it
            // with the app's Play public key fails.
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SkuDetails parseDetails(String json) {
        try {
            return new SkuDetails(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
