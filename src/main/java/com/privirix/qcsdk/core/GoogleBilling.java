/*
 * Wraps one BillingClient behind a shared instance and routes Play Billing calls through
 * runWhenReady. That method runs a task at once when the client is ready, or first connects
 * through a ConnectionListener that runs it on success. Purchase changes arrive in
 * onPurchasesUpdated, which acknowledges new purchases or maps failures to BillingManager results.
 * Purchase and consume requests first look in PurchaseStore for cached details or purchases and
 * query Google Play only when nothing is cached. The error counters are shared with
 * ConnectionListener, and billingClient must be assigned before any method here runs, since each
 * one dereferences it.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.privirix.qcsdk.abroad.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleBilling implements PurchasesUpdatedListener {

    private static final String TAG = "GIabDel";

    /**
     * Shared object used by callers; ConnectionListener may replace its billingClient after a
     * SERVICE_DISCONNECTED setup result.
     */
    public static GoogleBilling instance = new GoogleBilling();

    public BillingClient billingClient = null;

    /**
     * Counters that ConnectionListener reads and updates to throttle user alerts. disconnectCount
     * counts service disconnects, developerErrorCount counts DEVELOPER_ERROR setups, and
     * sameErrorRetries with lastErrorCode track repeats of any other failing setup code.
     * launchPurchase resets sameErrorRetries and developerErrorCount before it queries details.
     */
    public int disconnectCount = 0;
    public int developerErrorCount = 0;
    public int sameErrorRetries = 0;
    public int lastErrorCode = 0;

    /**
     * Returns true only when the feature check is OK. On SERVICE_DISCONNECTED it starts a
     * reconnect in the background and still returns false, so callers must ask again later.
     */
    public static boolean isSubscriptionSupported(GoogleBilling billing) {
        int result = billing.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (result == BillingClient.BillingResponseCode.OK) {
            return true;
        }
        if (result == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            billing.reconnect(null);
        }
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Successful updates are acknowledged. Failures are mapped to a BillingManager result
        // carrying the SDK's own status number, or they lead to a toast or a fresh query of owned
        // in-app purchases.
        int code = billingResult.getResponseCode();

        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                // An OK update with a null list does nothing.
                if (purchases != null) {
                    acknowledgePurchases(purchases);
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                BillingManager.onPurchaseResult(purchases,
                        3,
                        UiHelper.getString(R.string.qc_err_giab_purchase_cancelled),
                        "Cancelled"
                );
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                HttpClient.reportError("onPurchaseUpdate ITEM_ALREADY_OWNED - " + billingResult.getDebugMessage());
                // When Play says the item is already owned, the owned in-app purchases are fetched
                // and run through acknowledgePurchases. That method acknowledges the
                // unacknowledged ones and reports the acknowledged ones to BillingManager.
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<Purchase> purchaseList) {
                                if (purchaseList != null) {
                                    acknowledgePurchases(purchaseList);
                                }
                                else {
                                    // The user is alerted only when no list comes back, and the
                                    // alert includes the response code when there is a result to
                                    // read it from.
                                    if (billingResult == null) {
                                        UiHelper.showAlert(UiHelper.getString(R.string.qc_err_giab_purchase_failed) + " billingResult null");
                                    }
                                    else {
                                        int code = billingResult.getResponseCode();
                                        UiHelper.showAlert(UiHelper.getString(R.string.qc_err_giab_purchase_failed) + " " + code);
                                        HttpClient.reportError("onPurchaseUpdate queryPurchases " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                                    }
                                }
                            }
                        });
                    }
                });

                break;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                BillingManager.onPurchaseResult(purchases,
                        6,
                        UiHelper.getString(R.string.qc_err_giab_purchase_failed) + " " + code,
                        UiHelper.getString(R.string.qc_err_giab_purchase_failed) + " " + code + " " + billingResult.getDebugMessage()
                );
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.w(TAG, "onPurchaseUpdate DEVELOPER_ERROR " + billingResult.getDebugMessage());
                BillingManager.onPurchaseResult(purchases,
                        -1,
                        null,
                        "onPurchaseUpdate DEVELOPER_ERROR " + billingResult.getDebugMessage()
                );
                break;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                BillingManager.onPurchaseResult(purchases,
                        9,
                        UiHelper.getString(R.string.qc_err_giab_purchase_failed) + " " + code,
                        UiHelper.getString(R.string.qc_err_giab_purchase_failed) + " " + code + " " + billingResult.getDebugMessage()
                );
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.i(TAG, "Service broken, retry");
                UiHelper.showShortToast(R.string.qc_err_giab_disconnect_to_google_play);
                // After the toast, this reconnects directly, without the ready check, and after a
                // successful setup it queries owned in-app purchases through
                // OwnedPurchasesQueryTask.
                billingClient.startConnection(new ConnectionListener(this, new Runnable() {
                    @Override
                    public void run() {
                        runWhenReady(new OwnedPurchasesQueryTask(GoogleBilling.this, BillingClient.SkuType.INAPP));
                    }
                }));
                break;

            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.w(TAG, "onPurchasesUpdated SERVICE_UNAVAILABLE");
                // Unlike most other failures, SERVICE_UNAVAILABLE only warns the user and sends no
                // BillingManager result.
                UiHelper.showToast(R.string.qc_err_giab_network_down, true);
                break;

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                Log.w(TAG, "onPurchaseUpdate SERVICE_TIMEOUT, retry");
                // A timeout is retried by querying owned in-app purchases once the client is
                // ready, rather than being reported as a failure.
                runWhenReady(new OwnedPurchasesQueryTask(GoogleBilling.this, BillingClient.SkuType.INAPP));
                break;

            default:
                // For example, an unlisted code 42 with debug message m produces the detail text
                // "onPurchasesUpdated : 42: m", because the label already ends in a space before
                // the format adds its colon.
                BillingManager.onPurchaseResult(purchases,
                        -1,
                        UiHelper.getString(R.string.qc_err_giab_purchase_failed) + " " + code,
                        String.format(
                                Locale.getDefault(),
                                "%s: %d: %s",
                                "onPurchasesUpdated ",
                                code,
                                billingResult.getDebugMessage()
                        )
                );
            }
    }

    /**
     * Starts a new connection even if the client is already ready. The listener runs the runnable
     * after an OK setup and retries on timeouts and disconnects.
     */
    public static void connectAndRun(GoogleBilling billing, Runnable runnable) {
        billing.billingClient.startConnection(new ConnectionListener(billing, runnable));
    }

    /**
     * Consumes the cached purchase for sku when PurchaseStore holds one. Otherwise it queries
     * owned in-app purchases so that QueryPurchasesListener can find and consume the purchase or
     * report a result.
     */
    public void consumeOrQueryPurchase(String sku, String reason, String tag) {
        PurchaseStore store = PurchaseStore.instance;
        Purchase purchase = null;
        // The store is read under its own lock, and the consume or query starts only after the
        // lock is released.
        synchronized (store) {
            if (sku != null && store.entries.containsKey(sku)) {
                PurchaseStore.Entry entry = store.entries.get(sku);
                if (entry != null) {
                    purchase = entry.purchase;
                }
            }
        }
        if (purchase != null) {
            // consumePurchase asserts that reason is not null, so a null reason becomes an empty
            // string here.
            consumePurchase(purchase, reason == null ? "" : reason);
        }
        else {
            // A null sku also takes this path, since it never matches a store entry.
            runWhenReady(new QueryPurchasesTask(this, sku, reason, tag));
        }
    }

    /**
     * Refreshes PurchaseStore with the whole list first, then looks only at PURCHASED items.
     * Unacknowledged ones are acknowledged through AcknowledgePurchaseTask, and already
     * acknowledged ones are reported together in one BillingManager call. For example, if A is
     * purchased but unacknowledged, B is purchased and acknowledged, and C is in another state,
     * then A gets an acknowledge task, B is reported, and C is ignored.
     */
    public final void acknowledgePurchases(List<Purchase> purchases) {
        PurchaseStore store = PurchaseStore.instance;
        store.refreshPurchases(purchases);
        List<Purchase> receivedGoodPurchases = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    runWhenReady(new AcknowledgePurchaseTask(this, acknowledgePurchaseParams, purchase));
                }
                else  {
                    receivedGoodPurchases.add(purchase);
                }
            }
        }

        // No result is sent when nothing in the list was already acknowledged.
        if (receivedGoodPurchases.size() > 0) {
            BillingManager.onPurchaseResult(receivedGoodPurchases, 1, "", "process purchases");
        }
    }

    /**
     *
     * @param activity the caller
     * @param sku the product ID
     * @param oldSku the previously purchased sku; unused
     * @param subType {@link com.android.billingclient.api.BillingClient.SkuType#INAPP} or
     *             {@link com.android.billingclient.api.BillingClient.SkuType#SUBS}
     */
    public void launchPurchase(final Activity activity, final String sku, final String oldSku, final String subType) {
        // Step 1, obtain the SkuDetails
        PurchaseStore store = PurchaseStore.instance;
        // Cached details let the purchase screen open without a details query.
        SkuDetails skuDetails = null;
        if (sku != null && store.entries.containsKey(sku)) {
            PurchaseStore.Entry entry = store.entries.get(sku);
            if (entry != null) {
                skuDetails = entry.skuDetails;
            }
        }
        if (skuDetails != null) {
            runWhenReady(new PurchaseFlowTask(this, skuDetails, activity));
        }
        else {
            List<String> skuList = new ArrayList<>(1);
            skuList.add(sku);
            // Resetting these setup counters lets connection errors during this purchase attempt
            // alert the user again.
            sameErrorRetries = 0;
            developerErrorCount = 0;
            SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    int code = billingResult.getResponseCode();

                    switch (code) {
                    case BillingClient.BillingResponseCode.OK:
                        // Returned details are cached in order until the one matching sku is
                        // found. That one is sent to the success callback and launched, and the
                        // break then leaves the loop, so entries after it are not cached.
                        if (skuDetailsList != null && skuDetailsList.size() != 0) {
                            for (SkuDetails details : skuDetailsList) {
                                PurchaseStore.instance.putSkuDetails(details.getSku(), details);
                                if (sku.equals(details.getSku())) {
                                    List<SkuDetails> singleDetailList = new ArrayList<>(1);
                                    singleDetailList.add(details);
                                    SdkCallbackHolder.callback.onIabQuerySkuDetailsSuccess(singleDetailList);
                                    runWhenReady(new PurchaseFlowTask(GoogleBilling.this, details, activity));
                                    break;
                                }
                            }
                        }
                        else {
                            // An OK response with no details shows a dialog but sends no
                            // BillingManager result.
                            UiHelper.showDialog(UiHelper.getString(R.string.qc_err_giab_get_skudetail_failed), 0, activity);
                            Log.e(TAG, "purchase no SKUDetails gotten");
                        }
                        return;

                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        // All three connection-level failures map to status 5 in the result, with
                        // a toast rather than a dialog.
                        UiHelper.showShortToast(R.string.qc_err_giab_disconnect_to_google_play);
                        BillingManager.onPurchaseResult(
                                null,
                                5,
                                "",
                                "Query for purchase failed " + code + billingResult.getDebugMessage()
                        );
                        break;

                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        UiHelper.showDialog(UiHelper.getString(R.string.qc_err_giab_feature_not_support), 0, activity);
                        BillingManager.onPurchaseResult(
                                null,
                                6,
                                "",
                                "Query for purchase failed " + code + billingResult.getDebugMessage()
                        );
                        break;

                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        UiHelper.showDialog(UiHelper.getString(R.string.qc_err_giab_function_not_support), 0, activity);
                        BillingManager.onPurchaseResult(
                                null,
                                6,
                                "",
                                "Query for purchase failed " + code + billingResult.getDebugMessage()
                        );
                        break;

                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        UiHelper.showDialog(UiHelper.getString(R.string.qc_err_giab_item_unavailable), 0, activity);
                        BillingManager.onPurchaseResult(
                                null,
                                6,
                                "",
                                "Query for purchase failed " + code + billingResult.getDebugMessage()
                        );
                        break;

                    // Unlisted codes show the code and debug message in the dialog and report
                    // status -1.
                    default:
                        UiHelper.showDialog(UiHelper.getString(R.string.qc_err_giab_query_purchase_fail) + "(" +
                                code + " " +
                                billingResult.getDebugMessage() + ")", 0, activity);
                        BillingManager.onPurchaseResult(
                                null,
                                -1,
                                "",
                                "Query for purchase failed " + code + billingResult.getDebugMessage()
                        );
                        break;
                    }
                }
            };
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(subType)
                    .build();
            runWhenReady(new SkuDetailsQueryTask(this, params, skuDetailsResponseListener));
        }
    }

    /**
     * Largest number of SKUs sent in one details query.
     */
    private static final int MAX_SKUS = 20;

    /**
     * Queries details in batches of at most MAX_SKUS, one batch at a time. Each response removes
     * its batch from skuList, then either caches and collects the returned details or adds the
     * batch to failed. It then starts the next batch or, once skuList is empty, hands all
     * collected details to the success callback. For example, 45 SKUs take three queries of 20, 20
     * and 5, and the callback runs once, after the third. skuList, details and failed must all be
     * mutable, because they are changed in place across batches.
     */
    public final void querySkuDetails(final List<String> skuList, final String type, final List<SkuDetails> details, final List<String> failed) {
        final List<String> sublist = new ArrayList<>(MAX_SKUS);
        for (int i = 0; i < skuList.size() && i < MAX_SKUS; i++) {
            sublist.add(skuList.get(i));
        }

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int result = billingResult.getResponseCode();
                // The batch is removed before the result is checked, so a failed batch is never
                // queried again.
                skuList.removeAll(sublist);
                if (result != BillingClient.BillingResponseCode.OK) {
                    HttpClient.reportError("Query SkuDetails failed - " + billingResult.getDebugMessage());
                    failed.addAll(sublist);
                }
                else {
                    // Add to sku details list
                    for (SkuDetails skuDetail : skuDetailsList) {
                        PurchaseStore.instance.putSkuDetails(skuDetail.getSku(), skuDetail);
                        details.add(skuDetail);
                    }
                }
                if (skuList.isEmpty()) {
                    failed.isEmpty();
                    // The callback gets the details from the batches that succeeded; SKUs from
                    // failed batches appear only in failed.
                    SdkCallbackHolder.callback.onIabQuerySkuDetailsSuccess(details);
                }
                else {
                    Log.d(TAG, skuList.size() + " detail(s) remain to query");
                    querySkuDetails(skuList, type, details, failed);
                }
            }
        };
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(sublist)
                .setType(type)
                .build();
        runWhenReady(new SkuDetailsQueryTask(this, params, listener));
    }

    /**
     * When the client is ready, the task runs synchronously on the calling thread. Otherwise a
     * connection starts and the task runs only after an OK setup; on timeouts or disconnects the
     * listener retries, and on other setup results the task is not run.
     */
    public final void runWhenReady(Runnable runnable) {
        if (billingClient.isReady()) {
            runnable.run();
        }
        else {
            billingClient.startConnection(new ConnectionListener(this, runnable));
        }
    }

    /**
     * Consumes the purchase once the client is ready and sends one onConsumeResult per SKU in the
     * purchase, with status 0 on OK and otherwise a status chosen from the billing code, along
     * with a failure message.
     */
    public final void consumePurchase(final Purchase purchase, final String reason) {
        assert reason != null;
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        runWhenReady(
                new Runnable() {
                    @Override
                    public void run() {
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                int QCSdkCode;
                                // Billing codes are grouped into SDK statuses: DEVELOPER_ERROR,
                                // FEATURE_NOT_SUPPORTED, BILLING_UNAVAILABLE and ITEM_UNAVAILABLE
                                // give 6, the three service errors give 5, ITEM_NOT_OWNED gives 9,
                                // USER_CANCELED gives 3, and anything else gives -1.
                                int code = billingResult.getResponseCode();
                                switch (code) {
                                    case BillingClient.BillingResponseCode.OK:
                                        // Results use the captured purchase's order id, SKUs and
                                        // JSON rather than the token passed back to this listener.
                                        List<String> skus = purchase.getSkus();
                                        for (String sku : skus) {
                                            BillingManager.onConsumeResult(purchase.getOrderId(), sku, 0, purchase.getOriginalJson(), "Consume pass");
                                        }
                                        return;
                                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                        QCSdkCode = 6;
                                        break;
                                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                        QCSdkCode = 5;
                                        break;
                                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                                        QCSdkCode = 9;
                                        break;
                                    case BillingClient.BillingResponseCode.USER_CANCELED:
                                        QCSdkCode = 3;
                                        break;
                                    default:
                                        QCSdkCode = -1;
                                        break;
                                }
                                List<String> skus = purchase.getSkus();
                                for (String sku : skus) {
                                    BillingManager.onConsumeResult(purchase.getOrderId(),
                                            sku,
                                            QCSdkCode,
                                            purchase.getOriginalJson(),
                                            "Consume failed " + code + " " + billingResult.getDebugMessage());
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Reads sku and consumable from each item (consumable defaults to true) and then queries
     * details for all of them. A malformed item stops loading and queries nothing, although
     * entries already read keep their consumable flag in the store.
     */
    public void loadSkuList(JSONArray skuArray, String skuType) {
        int length = skuArray.length();
        List<String> skuList = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            try {
                JSONObject skuArrayItem = skuArray.getJSONObject(i);
                String sku = skuArrayItem.getString("sku");
                boolean consumable = skuArrayItem.optBoolean("consumable", true);
                skuList.add(sku);
                PurchaseStore.instance.setConsumable(sku, consumable);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        // Detail queries start only after every item has parsed, using fresh lists for the
        // collected details and the failed SKUs.
        querySkuDetails(skuList, skuType, new ArrayList<SkuDetails>(length), new ArrayList<String>());
    }

    /**
     * Starts a fresh connection with no follow-up task; ConnectionListener still applies its
     * alert, report and retry handling to the setup result.
     */
    public final void reconnect(Runnable runnable) {
        billingClient.startConnection(new ConnectionListener(this, null));
    }
}
