/*
 * Bridges the game's script side to the QCPlatform SDK by turning JSON strings or plain arguments
 * into SDK calls for login, account binding, purchases, SKU price queries, sharing, analytics
 * events and Google Play Games achievements and leaderboards. The constructor must run before
 * initSdk, because initSdk hands the SDK the activity stored here, together with the shared
 * QCSDKCallbackImpl that receives SDK results. SKU details returned from batchQuerySkuPrice arrive
 * in that callback, are stored in the static sSkuDetailMap through updateSkuDetail, and are read
 * back by purchase to replace the caller's price and currency. The activity lifecycle methods
 * forward onResume, onDestroy and onActivityResult to the SDK.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.privirix.QCSDKCallbackImpl;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDelegate
{
    static final String GAME_ALIAS = "slime";
    /**
     * Mixed into the MD5 input in getGuestAccount, so changing it gives every device a different
     * guest account.
     */
    static final String GUEST_LOGIN_SECRET = "<GUEST_LOGIN_SECRET>";
    private final static String TAG = "ChannelDelegate";

    private final static String LOGIN_MODE_NORMAL   = "normal";     // 正常模式.
    private final static String LOGIN_MODE_LEGACY   = "legacy";     // 老用户登录模式. 仅允许老用户登录, 不允许创建新用户(GPG/GameCenter/KongRegister).

    /**
     * Static so that the static initSdk can pass it to the SDK; it is set only by the constructor.
     */
    private static Activity sActivity;
    /**
     * Cache of SKU id to store details. It is filled from the SDK query callback on the UI thread
     * and read by purchase, and it stays empty until a price query has returned.
     */
    private static Map<String ,SkuDetails> sSkuDetailMap = new HashMap<String, SkuDetails>();

    public ChannelDelegate()
    {
        sActivity = ToolUtil.currentActivity;
    }

    public void init()
    {
        ChannelDelegate.initSdk();
    }  // end init


    public static void initSdk()
    {
        Log.d(TAG, "initSdk");
        // The null second argument and the shared callback instance are passed as is; every later
        // SDK result reaches QCSDKCallbackImpl.sharedInstance.
        QCPlatform.getInstance().init(sActivity, null, QCSDKCallbackImpl.sharedInstance);

        QCPlatform.getInstance().getFbEventLogger().logEvent("fb_mobile_activate_app");
    } // end initSdk()

    public static void login(String jsonParam)
    {
        Log.d(TAG, "login: jsonParam = " + jsonParam);
        try
        {
            JSONObject json = new JSONObject(jsonParam);
            // A missing "mode" key throws JSONException, which the catch below logs, and no login
            // request is sent.
            String mode = json.getString("mode");

            // Any value other than "legacy" or "normal" falls back to "normal"; for example,
            // {"mode":"auto"} logs in with mode "normal".
            if (!mode.equals(LOGIN_MODE_LEGACY) && !mode.equals(LOGIN_MODE_NORMAL))
            {
                Log.w(TAG, "参数mode错误，强制使用默认值");
                mode = LOGIN_MODE_NORMAL;
            }

            JSONObject args = new JSONObject();
            // Guest login is turned off only when "login_guest" is present and equal to 0; if the
            // key is missing, or set to 1 or 5, it is sent as 1.
            int login_guest = (json.has("login_guest") && json.getInt("login_guest") == 0) ? 0 : 1;
            args.put("mode", mode);
            args.put("login_guest", login_guest);
            Log.d(TAG, "login with params:" + args.toString());
            QCPlatform.getInstance().login(args);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    public static void logout()
    {
        Log.d(TAG, "logout");
        QCPlatform.getInstance().logout();
    }

    public static void legacyBindAccount(final String loginType)
    {
        Log.d(TAG, "legacyBindAccount:loginType = " + loginType);
        // Unlike the other SDK calls in this class, the legacy bind is posted to the UI thread
        // instead of running on the caller's thread.
        ToolUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                QCPlatform.getInstance().legacyBindAccount(loginType);
            }
        });
    }

    public static void bindAccount()
    {
        Log.d(TAG, "bindAccount");
        QCPlatform.getInstance().bindAccount();
    }


    public static void showUserCenter()
    {
        Log.d(TAG, "showUserCenter");
        QCPlatform.getInstance().showUserCenter();
    }


    public static String getGuestAccount()
    {
        Log.d(TAG, "getGuestAccount");
        String uid = ToolUtil.getUniqueID();
        // Builds the input "slime_<uid>_<secret>" and returns its MD5, so the same device id
        // always gives the same guest account; only the uid is logged, not the hash input.
        String account = ToolUtil.stringToMD5(String.format("%s_%s_%s", GAME_ALIAS, uid, GUEST_LOGIN_SECRET));
        Log.d(TAG, "guest uid = " + uid);
        return account;
    }


    public static void fbShareLink(String url)
    {
        Log.d(TAG, "fbShareLink: url = " + url);
        QCPlatform.getInstance().fbShareLink(url);
    }


    public static void trackCustomEvent(String name, String value)
    {
        Log.d(TAG, "trackCustomEvent: eventName = " + name + ", params = " + value);
        Bundle bundle = new Bundle();
        // The bundle holds one entry whose key is the event name itself, so the event "level" with
        // value "3" is logged as event "level" with {level: "3"}.
        bundle.putString(name, value);
        QCPlatform.getInstance().getFbEventLogger().logEvent(name, bundle);
    }

    @Deprecated
    public void purchase(Map<String, String> params)
    {
    }

    public static  void purchase(String jsonStr)
    {
        Log.d(TAG, "purchase: jsonStr = " + jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            // A missing "sku", "currency_code" or "cny_cent" key throws JSONException, and no
            // purchase is started.
            String sku = json.getString("sku");

            String curreny_code = json.getString("currency_code");
            long amountCnt = Integer.valueOf(json.getString("cny_cent"));

            // A cached detail exists only after batchQuerySkuPrice has returned this SKU; if there
            // is none, the caller's cny_cent and currency_code are sent unchanged.
            SkuDetails detail = querySkuDetail(sku);
            if (detail != null)
            {
                // Store prices are in micros, so dividing by 10000 gives hundredths of the
                // currency unit: 1.99 is 1990000 micros, which becomes 199.
                amountCnt = detail.getPriceAmountMicros() / 10000;
                curreny_code = detail.getPriceCurrencyCode();
            }
            // The original JSON, including its "sku" and "cny_cent" keys, is forwarded with
            // "price" and "currency_code" added or replaced.
            json.put("price", amountCnt);
            json.put("currency_code", curreny_code);
            QCPlatform.getInstance().iabPurchase(json);
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    @Deprecated
    public void onServerRechargeOk(String encryptTradeId, String productIndex, Integer price)
    {
    }

    public static void updateSkuDetail(String skuStr, SkuDetails sku)
    {
        sSkuDetailMap.put(skuStr, sku);
    }

    // return null if the sku incorrect.
    public static SkuDetails querySkuDetail(String skuStr)
    {
        return sSkuDetailMap.get(skuStr);
    }


    public static void incrementAchievement(String achievementID, int stepNum, int type)
    {
        if (!QCPlatform.getInstance().isGoogleGameAvailable())
        {
            Log.w(TAG, "Google Game服务不可用");
            return;
        }

        // Checked before the type is looked at, so even a standard achievement needs a stepNum
        // above 0 to unlock.
        if (stepNum <= 0) {
            Log.w(TAG, String.format("Failed to increment achievement: count(%d) invaid! ", stepNum));
            return;
        }

        // Only type 1 sends a step count; any other type value unlocks the achievement outright.
        final int INCREMENTAL_TYPE = 1;
        if (INCREMENTAL_TYPE == type) {
            Log.d(TAG, "Increment incremental type achievement：" + achievementID + ", count = " + stepNum);
            QCPlatform.getInstance().unlockGoogleAchievement(achievementID, stepNum);
        } else {
            Log.d(TAG, "Unlock standard type achievement：" + achievementID);
            QCPlatform.getInstance().unlockGoogleAchievement(achievementID);
        }
    }


    public static void displayAchievements() {
        Log.d(TAG, "displayAchievements");
        if (!QCPlatform.getInstance().isGoogleGameAvailable())
        {
            Log.w(TAG, "Google Game服务不可用");
            return;
        }
        QCPlatform.getInstance().showGoogleAchievements();
    }


    public static void submitLeaderboardScore(String leaderboardID, int score) {
        Log.d(TAG, "submitLeaderboardScore: leaderboardId = " + leaderboardID + ", score = " + score);
        if (!QCPlatform.getInstance().isGoogleGameAvailable())
        {
            Log.w(TAG, "Google Game服务不可用");
            return;
        }
        QCPlatform.getInstance().submitGoogleLeaderBoardScore(leaderboardID, score);
    }


    public static void displayLeaderboard(String leaderboardID) {
        Log.d(TAG, "displayLeaderboard : " + leaderboardID);
        if (!QCPlatform.getInstance().isGoogleGameAvailable()) {
            Log.w(TAG, "Google Game服务不可用");
            return;
        }
        QCPlatform.getInstance().showGoogleLeaderBoard(leaderboardID);
    }

    public static void displayAllLeaderboards()
    {
        Log.d(TAG, "displayAllLeaderboards");
        if (!QCPlatform.getInstance().isGoogleGameAvailable()) {
            Log.w(TAG, "Google Game服务不可用");
            return;
        }
        // Passes null where displayLeaderboard passes a leaderboard id.
        QCPlatform.getInstance().showGoogleLeaderBoard(null);
    }


    public void batchQuerySkuPrice(String sku_id_list, String sku_type)
    {
        Log.d(TAG, "batchQuerySkuPrice:skuStr = " + sku_id_list);
        // SKU ids are separated by '|'. For example, "gem_s|gem_l" becomes sku_list
        // [{"sku":"gem_s"},{"sku":"gem_l"}].
        String[] skuArr = sku_id_list.split("\\|");
        JSONObject json = new JSONObject();
        try
        {
            // The request always carries "inapp" as its sku_type.
            json.put("sku_type", "inapp");
            JSONArray skulist = new JSONArray();
            for (String sku: skuArr)
            {
                JSONObject skuEntry = new JSONObject();
                skuEntry.put("sku", sku);
                skulist.put(skuEntry);
            }
            json.put("sku_list", skulist);
        } catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        // Runs even if building the JSON threw, in which case the request may be missing some of
        // its entries. Results come back later through onIabQuerySkuDetailsSuccess.
        QCPlatform.getInstance().iabQuerySkuDetailsAsync(json);
    }


    public static boolean isGoogleGameAvailable() {
        return QCPlatform.getInstance().isGoogleGameAvailable();
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        QCPlatform.getInstance().onResume();
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        QCPlatform.getInstance().onExit();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        QCPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
