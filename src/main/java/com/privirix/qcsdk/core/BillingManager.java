/*
 * Tracks Google Play purchases from the point Play returns them until the server has verified them
 * and Play has consumed them. Order details waiting for Play are held in pendingPurchases by sku.
 * onPurchaseResult adds Play's JSON and signature to each one, moves it to orders under the Play
 * order id and calls verifyPurchase. The server's reply, or the lack of one, leads to
 * onConsumeSuccess, onVerifyFailed or onVerifyPurchase; the first two call consume, and
 * onConsumeResult later drops the finished order. Both tables are written encrypted to private
 * files after each change, and each outcome reaches the game as a JSON object with a state code.
 */
package com.privirix.qcsdk.core;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.NetSec;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingManager {
    // keyed by sku
    public static Hashtable<String, JSONObject> pendingPurchases = new Hashtable<>();
    // keyed by order id
    public static Hashtable<String, JSONObject> orders = new Hashtable<>();

    /**
     * Handles one Play purchase result. A nonzero billingStatus first shows iabMessage, if it is
     * non-empty, and reports the error, and then the switch routes on the code. Codes 0, 1 and 7
     * with purchases record and verify them. Code 5 and any unlisted code send only state and
     * channel to the game. Codes 3, 4, 6 and 9 drop the pending entries and notify per purchase.
     * Code 2 does nothing beyond the error report.
     */
    public static void onPurchaseResult(List<Purchase> purchases, int billingStatus, String iabMessage, String errDetail) {
        if (billingStatus != 0) {
            if (iabMessage != null && !iabMessage.equals("")) {
                UiHelper.showDialog(iabMessage, 0, UiHelper.getTopActivity());
            }
            if (purchases != null) {
                // One report line per purchase, e.g. the order id, the sku list, "state=6" and
                // errDetail.
                for (Purchase purchase : purchases)
                    HttpClient.reportError(purchase.getOrderId() + " " + purchase.getSkus().toString() + " state=" + billingStatus + " " + errDetail);
            } else {
                HttpClient.reportError("iabPurchaseCallback purchase state=" + billingStatus + " " + errDetail);
            }
        }
        JSONObject callbackData;
        try {
            switch (billingStatus) {
                case 0:
                case 1:
                case 7:
                    // A success-like code without a list is only reported: nothing is recorded and
                    // the game gets no callback.
                    if (purchases == null) {
                        HttpClient.reportError("iabPurchaseCallback " + billingStatus + " with null purchaseList");
                        break;
                    }
                    for (Purchase purchase : purchases) {
                        String orderId = purchase.getOrderId();
                        // The lock keeps the move from pendingPurchases to orders and the two
                        // saves together, with respect to any other code that locks on the class.
                        synchronized (BillingManager.class) {
                            try {
                                for (String sku : purchase.getSkus()) {
                                    JSONObject orderDetail = pendingPurchases.get(sku);
                                    // No pending entry for this sku. If the order was already
                                    // moved to orders, it is skipped quietly; otherwise the user
                                    // is told the order info is lost. The break leaves the sku
                                    // loop, so later skus of the same purchase are not processed.
                                    if (orderDetail == null) {
                                        if (orders.get(purchase.getOrderId()) == null) {
                                            Log.e("BillMgr", "savePurchase null pending for sku " + sku);
                                            HttpClient.reportError("savePurchase null pending and order table for sku " + sku);
                                            UiHelper.showAlert(UiHelper.getString(R.string.qc_err_lost_order_info));
                                        }
                                        break;
                                    }
                                    // Play's raw JSON and signature are stored so that
                                    // verifyPurchase can send them to the server.
                                    orderDetail.put("purchase_json", purchase.getOriginalJson());
                                    orderDetail.put("purchase_sign", purchase.getSignature());
                                    // Several skus of one purchase share the order id, so each
                                    // pass overwrites the same orders entry and the last sku
                                    // processed wins.
                                    orders.put(orderId, orderDetail);
                                    pendingPurchases.remove(sku);
                                    // Both tables are rewritten after each move, so a restart
                                    // finds the order under orders and no longer under pending.
                                    saveOrders();
                                    savePendingPurchases();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // If nothing was recorded for the order, it is not verified; each sku goes
                        // to consumeOrQueryPurchase with an empty order id and Play's JSON.
                        if (orders.get(purchase.getOrderId()) == null) {
                            for (String sku : purchase.getSkus()) {
                                GoogleBilling.instance.consumeOrQueryPurchase(sku, "", purchase.getOriginalJson());
                            }
                            continue;
                        }
                        // Three retries means up to four requests in total: 3, 2, 1, 0.
                        verifyPurchase(orderId, 3);
                    }
                    break;

                case 2:
                    break;

                // Logged as a broken service. The game gets only state and channel, and the
                // pending entry is kept.
                case 5: {
                    Log.i("BillMgr", "service broken, need retry");
                    callbackData = new JSONObject();
                    callbackData.put("state", billingStatus);
                    callbackData.put("channel", "google");
                    SdkCallbackHolder.callback.iabPurchaseCallback(callbackData);
                    break;
                }

                case 3:
                case 4:
                case 6:
                case 9:
                    // Without a purchase list, a single callback carries only state and channel.
                    if (purchases == null) {
                        callbackData = new JSONObject();
                        callbackData.put("state", billingStatus);
                        callbackData.put("channel", "google");
                        SdkCallbackHolder.callback.iabPurchaseCallback(callbackData);
                    } else {
                        // The pending entries for every sku of every purchase are dropped and
                        // saved once, before any callback runs.
                        for (Purchase purchase : purchases) {
                            for (String sku : purchase.getSkus()) {
                                pendingPurchases.remove(sku);
                            }
                        }
                        savePendingPurchases();

                        for (Purchase purchase : purchases) {
                            JSONObject orderDetail;
                            orderDetail = new JSONObject();
                            // Each put overwrites "sku", so a purchase with several skus reports
                            // only its last one.
                            for (String sku : purchase.getSkus()) {
                                orderDetail.put("sku", sku);
                            }
                            orderDetail.put("state", billingStatus);
                            orderDetail.put("channel", "google");
                            SdkCallbackHolder.callback.iabPurchaseCallback(orderDetail);
                        }
                    }
                    break;

                // Any other code, such as 8 or a negative value, gets the same state-and-channel
                // callback and an error log.
                default:
                    try {
                        callbackData = new JSONObject();
                        callbackData.put("state", billingStatus);
                        callbackData.put("channel", "google");
                        SdkCallbackHolder.callback.iabPurchaseCallback(callbackData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("BillMgr", "State = " + billingStatus + ", " + errDetail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored purchase to the pay notify endpoint. retryTime counts the remaining
     * retries: a 3xx code, an undecodable body or a network error retries while it is above 0.
     * Once retries run out, a body that cannot be decoded or a network error reports state 5
     * through onVerifyPurchase, while a 3xx code shows an alert. Requires the order id to be in
     * orders with preOrder_id, jwt, purchase_sign and purchase_json set.
     */
    public static void verifyPurchase(final String orderId, final int retryTime) {
        // onPurchaseResult stores the detail in orders before calling this method.
        final JSONObject orderDetail = orders.get(orderId);
        // A missing order only shows the lost-order alert; the game receives no callback.
        if (orderDetail == null) {
            Log.e("BillMgr", "verifyIabPurchase info error null orderDetail");
            UiHelper.showAlert(UiHelper.getString(R.string.qc_err_lost_order_info));
            return;
        }

        // getString throws if jwt, preOrder_id, purchase_sign or purchase_json is absent. The
        // catch at the end then reports state 5 and no request is sent.
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + orderDetail.getString("jwt"));
            headers.put("Accept-Language", UiHelper.getLocaleCode());
            HashMap<String, Object> params = new HashMap<>();
            params.put("precharge_id", orderDetail.getString("preOrder_id"));
            params.put("channel", "google");
            params.put("out_trade_no", orderId);
            params.put("purchase_sign", orderDetail.getString("purchase_sign"));
            params.put("purchase_json", orderDetail.getString("purchase_json"));

            // Each listener path dismisses this overlay: onResponse does it first, and onError
            // does it after its retry or callback.
            UiHelper.showTopOverlay();
            HttpClient.post("https://api.example/pay/notify", headers, params,
                    new HttpClient.ResponseListener() {
                        @Override
                        public void onResponse(HttpClient.HttpResponse msg) {
                            UiHelper.dismissTopOverlay();
                            // A null response ends the handling with no callback and no retry.
                            if (msg == null) {
                                return;
                            }
                            // Any HTTP status other than 200 shows an alert with the status
                            // appended, e.g. the error text followed by 502, and is never retried;
                            // retries depend only on the decoded body.
                            if (msg.code != 200) {
                                UiHelper.showAlert(UiHelper.getString(R.string.qc_err_verify_purchase) + msg.code);
                                return;
                            }

                            try {
                                String decContent = null;
                                // only bodies whose length is a multiple of 4 are decrypted
                                if (msg.body != null && (msg.body.length() & 3) == 0) {
                                    String ai = NetSec.key;
                                    try {
                                        // A decryption failure is swallowed and leaves decContent
                                        // null, so the body is handled as undecodable.
                                        decContent = NetSec.decryptNetAES256CBC(msg.body, NetSec.key, NetSec.iv);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (decContent == null) {
                                    UiHelper.dismissTopOverlay();
                                }
                                if (decContent != null) {
                                    Log.d("BillMgr", "verify decContent = " + decContent);
                                    JSONObject resp = new JSONObject(decContent);
                                    // A missing code field counts as 0. The status flag then
                                    // chooses between success and onVerifyFailed with the server's
                                    // message.
                                    int code = resp.optInt("code", 0);
                                    if (code == 0) {
                                        // If status is absent, getBoolean throws and the
                                        // JSONException catch below only reports it.
                                        if (resp.getBoolean("status")) {
                                            JSONObject data = resp.getJSONObject("data");
                                            if (data == null) {
                                                UiHelper.showToast(R.string.qc_err_url_resp_decrypt, true);
                                            } else {
                                                onConsumeSuccess(orderDetail);
                                            }
                                        } else {
                                            BillingManager.onVerifyFailed(orderDetail, resp.getString("message"));
                                        }
                                    } else if (code >= 200 && code <= 299) {
                                        JSONObject data = resp.getJSONObject("data");
                                        if (data != null) {
                                            onConsumeSuccess(orderDetail);
                                        }
                                    } else if (code >= 300 && code <= 399) {
                                        if (retryTime > 0) {
                                            verifyPurchase(orderId, retryTime - 1);
                                        } else {
                                            UiHelper.showAlert(UiHelper.getString(R.string.qc_err_verify_purchase) + "(" + code + ")");
                                        }
                                    } else if (code >= 400 && code <= 499) {
                                        BillingManager.onVerifyFailed(orderDetail, resp.getString("message"));
                                    } else {
                                        UiHelper.showAlert(UiHelper.getString(R.string.qc_err_verify_purchase) + "(" + code + ")");
                                    }
                                } else {
                                    // Unknow response body
                                    Log.e("BillMgr", "Decode server response failed");
                                    if (retryTime > 0) {
                                        verifyPurchase(orderId, retryTime - 1);
                                    } else {
                                        BillingManager.onVerifyPurchase(orderDetail);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                HttpClient.reportError("verifyIabPurchase JSONException" + e.toString() + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onError(String reason) {
                            if (retryTime > 0) {
                                verifyPurchase(orderId, retryTime - 1);
                            } else {
                                try {
                                    BillingManager.onVerifyPurchase(orderDetail);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            UiHelper.dismissTopOverlay();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                BillingManager.onVerifyPurchase(orderDetail);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Reports success as state 0. The stored detail must hold sku, an int price, currency_code and
     * extra; otherwise getString or getInt throws to the caller before consume runs. The game is
     * told only after consume has passed the order to GoogleBilling.
     */
    public static void onConsumeSuccess(JSONObject orderInfo) throws JSONException {
        JSONObject callbackData = new JSONObject();
        callbackData.put("sku", orderInfo.getString("sku"));
        callbackData.put("state", 0);
        callbackData.put("channel", "google");
        callbackData.put("price", orderInfo.getInt("price"));
        callbackData.put("currency_code", orderInfo.getString("currency_code"));
        callbackData.put("extra", orderInfo.getString("extra"));

        consume(orderInfo);

        SdkCallbackHolder.callback.iabPurchaseCallback(callbackData);
    }

    /**
     * Reports state 5 with the same fields as a success. Unlike the other two handlers it does not
     * consume, so the order stays in orders.
     */
    public static void onVerifyPurchase(JSONObject orderInfo) throws JSONException {
        if (orderInfo == null) {
            Log.e("BillMgr", "onVerifyPurchase error lost order info");
            UiHelper.showAlert(UiHelper.getString(R.string.qc_err_lost_order_info));
            return;
        }

        JSONObject callbackData = new JSONObject();
        callbackData.put("sku", orderInfo.getString("sku"));
        callbackData.put("state", 5);
        callbackData.put("channel", "google");
        callbackData.put("price", orderInfo.getInt("price"));
        callbackData.put("currency_code", orderInfo.getString("currency_code"));
        callbackData.put("extra", orderInfo.getString("extra"));

        SdkCallbackHolder.callback.iabPurchaseCallback(callbackData);
    }

    /**
     * Shows errMsg, or the default verify error, in a dialog before reading the fields. It then
     * consumes the order and reports state 4, so a rejected purchase is still consumed.
     */
    public static void onVerifyFailed(JSONObject orderInfo, String errMsg) throws JSONException {
        // sdk verify failed
        if (errMsg == null) {
            errMsg = UiHelper.getString(R.string.qc_err_verify_purchase);
        }
        UiHelper.showDialog(errMsg, 0, UiHelper.getTopActivity());

        JSONObject callbackData = new JSONObject();
        callbackData.put("sku", orderInfo.getString("sku"));
        callbackData.put("state", 4);
        callbackData.put("channel", "google");
        callbackData.put("price", orderInfo.getInt("price"));
        callbackData.put("currency_code", orderInfo.getString("currency_code"));
        callbackData.put("extra", orderInfo.getString("extra"));

        consume(orderInfo);
        SdkCallbackHolder.callback.iabPurchaseCallback(callbackData);
    }

    /**
     * Passes sku, payload and the stored Play JSON to
     * GoogleBilling.instance.consumeOrQueryPurchase. A missing sku is sent to the error log with
     * the whole detail, and nothing is consumed.
     */
    public static void consume(JSONObject orderDetail) {
        Log.d("BillMgr", "consume");
        try {
            String sku = orderDetail.getString("sku");
            // purchase_json is the Play JSON the purchase path stores. When a field is absent, the
            // defaults are an empty order id and "{}".
            String orderId = orderDetail.optString("payload", "");
            String purchaseJson = orderDetail.optString("purchase_json", "{}");
            GoogleBilling.instance.consumeOrQueryPurchase(sku, orderId, purchaseJson);
        } catch (JSONException e) {
            e.printStackTrace();
            HttpClient.reportError("iab consume error" + e.getLocalizedMessage() + orderDetail.toString());
        }
    }

    /**
     * On state 0 or 9 the finished order is removed from orders and the table is saved. Every
     * call, whatever its state, is sent to the error log with Play's JSON.
     */
    public static void onConsumeResult(String orderId, String sku, int state, String purchaseJson, String resultMsg) {
        Log.d("BillMgr", "iabConsumeCallback state " + state + " " + sku + " " + resultMsg);
        if (state == 0 || state == 9) {
            // Without an order id, the first orders entry whose sku matches is removed, e.g. sku
            // coins_100 stored under key A1 removes A1. If several entries match, Hashtable
            // iteration order decides which one. The file is rewritten even when nothing matched.
            if (orderId == null) {
                if (sku != null) {
                    orderId = null;
                    for (String key : orders.keySet()) {
                        JSONObject orderDetail = orders.get(key);
                        if (orderDetail != null) {
                            if (sku.equals(orderDetail.optString("sku"))) {
                                orderId = key;
                                break;
                            }
                        }
                    }
                    if (orderId != null)
                        orders.remove(orderId);
                    saveOrders();
                }
            } else {
                // Removing an absent id changes nothing in memory, but the file is still
                // rewritten.
                orders.remove(orderId);
                saveOrders();
            }
        }
        HttpClient.reportError("iabConsumeCallback " + state + " " + resultMsg + " " + purchaseJson);
    }

    /**
     * Rebuilds the whole pending table as one JSON object keyed by sku, with each stored detail
     * nested as an object. The result is AES-encrypted with CryptoUtil and replaces the file. An
     * encryption error is printed and leaves the old file untouched.
     */
    public static synchronized void savePendingPurchases() {
        try {
            JSONObject json = new JSONObject();
            for (String key : pendingPurchases.keySet()) {
                json.put(key, pendingPurchases.get(key));
            }
            String jsonStr = json.toString();
            String strToWrite = CryptoUtil.aesEncrypt(jsonStr, "ORDER_KEY_16BYTE");
            LocalStorage.writeTextFile(getPendingDictPath(), strToWrite);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both table files sit in the app's private files directory and are rewritten whole on every
     * save.
     */
    public static String getPendingDictPath() {
        return UiHelper.application.getApplicationContext().getFilesDir().getPath() + File.separator + "com.privirix.qcabroadsdk.PendingDict";
    }

    /**
     * Works like savePendingPurchases, but for orders keyed by order id. It runs after every move
     * into orders and every removal.
     */
    public static synchronized void saveOrders() {
        try {
            JSONObject json = new JSONObject();
            for (String key : orders.keySet()) {
                json.put(key, orders.get(key));
            }
            String jsonStr = json.toString();
            String strToWrite = CryptoUtil.aesEncrypt(jsonStr, "ORDER_KEY_16BYTE");
            LocalStorage.writeTextFile(getOrderDictPath(), strToWrite);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getOrderDictPath() {
        return UiHelper.application.getApplicationContext().getFilesDir().getPath() + File.separator + "com.privirix.qcabroadsdk.OrderDict";
    }
}
