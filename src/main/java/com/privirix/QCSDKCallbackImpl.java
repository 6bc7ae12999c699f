/*
 * Receives every SDK result for the single instance that ChannelDelegate.initSdk registers, and
 * sends the results to the game's Lua layer as JSON strings through ToolUtil. Guest account
 * requests are answered by ChannelDelegate.getGuestAccount. SKU query results are also written
 * into ChannelDelegate's price cache, which ChannelDelegate.purchase later reads.
 */
package com.privirix;

import android.util.Log;

import com.ChannelDelegate;
import com.android.billingclient.api.SkuDetails;
import com.privirix.qcsdk.abroad.QCSDKCallback;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class QCSDKCallbackImpl implements QCSDKCallback {
    /**
     * Uses the same tag as ChannelDelegate, so the logs from both classes appear together.
     */
    static final String TAG = "ChannelDelegate";
    public static final QCSDKCallbackImpl sharedInstance = new QCSDKCallbackImpl();

    @Override
    public String getGuestAccount() {
        return ChannelDelegate.getGuestAccount();
    }

    @Override
    public void onLoginSuccess(JSONObject userInfo) {
        Log.d(TAG, "onLoginSuccess: " + userInfo.toString());
        ToolUtil.callLuaCallBack("onQCGPLoginSucc", userInfo.toString());
    }

    @Override
    public void onLogoutSuccess(JSONObject userInfo) {
        Log.d(TAG, "onLogoutSuccess: " + userInfo.toString());
        ToolUtil.callLuaCallBack("onQCGPLogoutSucc", userInfo.toString());

    }

    @Override
    public void onBindAccountSuccess(JSONObject user) {
        Log.d(TAG, "onBindAccountSuccess: " + user);
        // Only this callback checks for a null argument; the others call toString on their
        // argument directly.
        if (user != null)
        {
            ToolUtil.callLuaCallBack("onQCGPBindAccountSucc", user.toString());
        }
    }

    @Override
    public void fbShareLinkCallback(JSONObject args) {
        Log.d(TAG, "fbShareLinkCallback: " + args.toString());
        ToolUtil.callLuaCallBack("onQCGPShareCallback", args.toString());
    }

    @Override
    public void iabPurchaseCallback(JSONObject args) {
        Log.d(TAG, "iabPurchaseCallback: " + args.toString());
        ToolUtil.callLuaCallBack("onQCGPPayCallback", args.toString());
    }

    @Override
    public void onIabQuerySkuDetailsSuccess(final List<SkuDetails>detailsList)
    {
        if (detailsList == null)
            return;
        // The cache is filled and the Lua callback is sent on the UI thread, which is also the
        // thread where legacy binding runs.
        ToolUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                List<String> skuPricList = new ArrayList<String>();
                for (SkuDetails detail: detailsList)
                {
                    ChannelDelegate.updateSkuDetail(detail.getSku(), detail);
                    // Each entry is "sku&price", with the price as the store's formatted string.
                    // Entries are joined with '|', so "a" at "$0.99" and "b" at "$1.99" give
                    // "a&$0.99|b&$1.99", and an empty list sends "".
                    skuPricList.add(String.format("%s&%s", detail.getSku(), detail.getPrice()));
                }

                StringBuilder sb = new StringBuilder();
                for (int idx = 0; idx < skuPricList.size(); ++idx)
                {
                    sb.append(skuPricList.get(idx));
                    if (idx != skuPricList.size() - 1)
                    {
                        sb.append("|");
                    }
                }
                ToolUtil.callGlobalLuaCallBack("onBatchQuerySkuPrice", sb.toString());
            }
        });
    }
}
