/*
 * Handles the server's reply to a create-order request and, on success, starts a Google Play
 * in-app purchase for the ordered product. A reply that is not HTTP 200, or whose body parses to
 * null, hides the loading overlay and reports an error. Otherwise a pending-purchase record is
 * built from the server's precharge id and the caller's order JSON, stored by sku in
 * BillingManager.pendingPurchases, saved, and only then is the billing flow launched.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.privirix.qcsdk.abroad.R;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建订单回调
 */
public final class OrderCallback implements HttpClient.ResponseListener {

    public final Activity activity;
    public final JSONObject order;

    public OrderCallback(Activity activity, JSONObject order) {
        this.activity = activity;
        this.order = order;
    }

    @Override
    public void onResponse(HttpClient.HttpResponse response) {
        // The status code is appended with no separator, so a 500 reply shows the failure text
        // immediately followed by "500".
        if (response.code != HttpURLConnection.HTTP_OK) {
            String error = UiHelper.getString(R.string.qc_err_make_order_failed) + response.code;
            UiHelper.dismissTopOverlay();
            UiHelper.showAlert(error);
            return;
        }
        try {
            JSONObject ret = HttpClient.parseResponse(response.body, activity);
            if (ret == null) {
                String error = UiHelper.getString(R.string.qc_err_make_order_failed) + " - " + response.code;
                UiHelper.dismissTopOverlay();
                UiHelper.showToast(error, true);
                return;
            }
            Log.d("BillMgr", ret.toString());

            // getString throws JSONException when a key is missing, so a reply without
            // precharge_id, or an order without sku, order_id, currency_code, price or extra, ends
            // in the catch block below.
            String preOrderId = ret.getString("precharge_id");
            String productId = order.getString("sku"); // oneTimeProduct ID
            // optString with a null fallback yields null when oldSku is absent, and the record
            // then omits it.
            String oldProductId = order.optString("oldSku", null); // previous purchased oneTimeProduct ID

            JSONObject p = new JSONObject();
            p.put("channel", "google");
            p.put("trade_no", order.getString("order_id")); // 商户订单号
            p.put("sku", productId);
            if (oldProductId != null) {
                p.put("oldSku", oldProductId);
            }
            p.put("jwt", Session.instance.getAccessToken());
            p.put("preOrder_id", preOrderId); // server created order ID
            p.put("currency_code", order.getString("currency_code")); // 货币类型
            p.put("price", order.getInt("price")); // 总金额
            p.put("extra", order.getString("extra")); // 透传参数
            // The record is keyed by sku, so a second order for the same product replaces the
            // earlier entry.
            BillingManager.pendingPurchases.put(productId, p);
            BillingManager.savePendingPurchases();

            GoogleBilling.instance.launchPurchase(activity, productId, oldProductId, BillingClient.SkuType.INAPP);
        } catch (JSONException e) {
            // showDialog also hides the loading view of the top activity before showing the
            // message.
            UiHelper.showDialog(UiHelper.getString(R.string.qc_err_make_order_failed) + " - " + response.code, 0, activity);
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String message) {
        UiHelper.dismissTopOverlay();
        // Both the overlay dismissal and this toast are posted to the main looper, so they run
        // there in that order.
        UiHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                UiHelper.showShortToast(UiHelper.getString(R.string.qc_err_connection_timeout));
            }
        });
    }
}
