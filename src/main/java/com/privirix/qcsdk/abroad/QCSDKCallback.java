/*
 * The game implements this interface and passes it to init, which stores it in
 * SdkCallbackHolder.callback; login, logout, binding, SKU, purchase and share results are
 * delivered through it.
 */
package com.privirix.qcsdk.abroad;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.json.JSONObject;

public interface QCSDKCallback {

    String getGuestAccount();
    void onIabQuerySkuDetailsSuccess(List<SkuDetails> skuDetailsList);

    void onLoginSuccess(JSONObject jsonObject);

    void onLogoutSuccess(JSONObject jsonObject);

    void onBindAccountSuccess(JSONObject jsonObject);

    void iabPurchaseCallback(JSONObject jsonObject);

    void fbShareLinkCallback(JSONObject jsonObject);

}
