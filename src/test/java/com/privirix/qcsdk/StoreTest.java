/*
 * Tests SKU price queries and purchases as Lua starts them through Cocos2dxLuaJavaBridge and
 * ChannelDelegate. A purchase takes a JSON order, is pre-charged, and then the billing result is
 * verified; the answer reaches Lua as onQCGPPayCallback with a state, which these tests show as 0
 * when verified, 3 when not paid, 4 when the server rejects it, and 5 when verification meets a
 * network outage. BillingClient, BillingManager.orders and PurchaseStore entries outlive a test,
 * so freshStore empties them first, and the unverified-order tests empty them again to keep only
 * what the SDK saved.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ChannelDelegate;
import com.android.billingclient.api.BillingClient;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.LoginActivity;
import com.privirix.qcsdk.core.BillingManager;
import com.privirix.qcsdk.core.PurchaseStore;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.ShadowLuaVm;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Prices and purchases as Lua asks for them, on the billing stand-in and the SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void freshStore() {
        // The billing service and the SDK's order tables are the process's; start each test without earlier ones.
        BillingClient.reset();
        BillingManager.orders.clear();
        PurchaseStore.instance.entries.clear();
    }

    private static void logInAsGuest() throws InterruptedException {
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        // A normal login with no remembered account opens LoginActivity, whose guest button logs
        // in.
        LuaHost.nextScreen(LoginActivity.class).findViewById(R.id.btn_guest_login).performClick();
        LuaHost.awaitLua("onQCGPLoginSucc");
    }

    private static String order(String sku) throws Exception {
        // cny_cent is a string and server_id a number; the nano-clock order_id keeps each order
        // distinct.
        return new JSONObject().put("sku", sku).put("currency_code", "CNY").put("cny_cent", "600").put("server_id", 3)
                .put("order_id", "T-" + System.nanoTime()).put("notify_url", "https://game.example/paid")
                .put("extra", "role=7").toString();
    }

    /** The order the pre-charge reply saves before the billing flow, waited for without running the main thread. */
    private static JSONObject savedOrder(String sku) throws InterruptedException {
        // Polls every 20 ms and fails with "pre-charged" once 10 seconds have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!BillingManager.pendingPurchases.containsKey(sku)) {
            assertTrue("pre-charged", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Returns the saved object itself, so a caller's put changes what verification later
        // reads.
        return BillingManager.pendingPurchases.get(sku);
    }

    @Test
    public void pricesOfManySkusReachLuaInOneAnswer() throws Exception {
        LuaHost.start();
        StringBuilder skus = new StringBuilder();
        StringBuilder prices = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            // Prices are given in micros as well, e.g. pack_3 costs $3.99 and 3,990,000.
            BillingClient.registerProduct("pack_" + i, BillingClient.SkuType.INAPP, "$" + i + ".99", i * 1000000L + 990000, "USD");
            skus.append(i > 1 ? "|" : "").append("pack_").append(i);
            // The expected answer joins sku&price pairs with |, e.g. pack_1&$1.99|pack_2&$2.99.
            prices.append(i > 1 ? "|" : "").append("pack_").append(i).append("&$").append(i).append(".99");
        }
        Cocos2dxLuaJavaBridge.batchQuerySkuPrice(skus.toString(), "player");

        assertEquals(prices.toString(), LuaHost.awaitLua("onBatchQuerySkuPrice"));
        // All 25 prices arrive together in a single onBatchQuerySkuPrice call.
        assertEquals(1, LuaHost.luaCalls().stream().filter(c -> c.startsWith("onBatchQuerySkuPrice(")).count());
    }

    @Test
    public void unpaidPurchaseIsState3() throws Exception {
        BillingClient.registerProduct("gem_small", BillingClient.SkuType.INAPP, "$0.99", 990000, "USD");
        LuaHost.start();
        logInAsGuest();

        // Without approveNextPurchase beforehand the billing flow does not pay, and Lua gets state
        // 3.
        ChannelDelegate.purchase(order("gem_small"));

        JSONObject result = new JSONObject(LuaHost.awaitLua("onQCGPPayCallback"));
        assertEquals(3, result.getInt("state"));
    }

    @Test
    public void approvedPurchaseIsVerifiedAndConsumedAtTheStorePrice() throws Exception {
        BillingClient.registerProduct("gem_big", BillingClient.SkuType.INAPP, "$4.99", 4990000, "USD");
        LuaHost.start();
        logInAsGuest();
        // The price is queried first; Lua then gets 499, the store's $4.99 in hundredths, not the
        // order's cny_cent of 600.
        Cocos2dxLuaJavaBridge.batchQuerySkuPrice("gem_big", "player");
        LuaHost.awaitLua("onBatchQuerySkuPrice");

        BillingClient.approveNextPurchase();
        ChannelDelegate.purchase(order("gem_big"));

        JSONObject result = new JSONObject(LuaHost.awaitLua("onQCGPPayCallback"));
        assertEquals(0, result.getInt("state"));
        assertEquals("gem_big", result.getString("sku"));
        assertEquals(499, result.getInt("price"));
        assertEquals("USD", result.getString("currency_code"));
        assertEquals("role=7", result.getString("extra"));
        // The verified order leaves BillingManager.orders once it is consumed.
        LuaHost.await(BillingManager.orders::isEmpty);
    }

    @Test
    public void purchaseTheServerRejectsIsState4AndConsumed() throws Exception {
        BillingClient.registerProduct("gem_mid", BillingClient.SkuType.INAPP, "$1.99", 1990000, "USD");
        LuaHost.start();
        logInAsGuest();

        BillingClient.approveNextPurchase();
        ChannelDelegate.purchase(order("gem_mid"));
        // The buyer's login has expired by the time the purchase is verified.
        savedOrder("gem_mid").put("jwt", "expired");

        JSONObject result = new JSONObject(LuaHost.awaitLua("onQCGPPayCallback"));
        // The server refuses the expired jwt, giving state 4, yet the purchase is still consumed
        // and leaves orders.
        assertEquals(4, result.getInt("state"));
        assertEquals("gem_mid", result.getString("sku"));
        LuaHost.await(BillingManager.orders::isEmpty);
    }

    @Test
    public void purchaseNeedsLoginAndEveryField() throws Exception {
        LuaHost.start();
        ShadowLog.clear();
        ChannelDelegate.purchase(order("gem_small"));
        LuaHost.idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qc_msg_need_login), ShadowToast.getTextOfLatestToast());
        // Without a login the purchase toasts need-login and logs no "purchase" entry under
        // BillMgr.
        assertTrue(ShadowLog.getLogsForTag("BillMgr").stream().noneMatch(l -> l.msg.equals("purchase")));

        logInAsGuest();
        JSONObject noExtra = new JSONObject(order("gem_small"));
        noExtra.remove("extra");
        ChannelDelegate.purchase(noExtra.toString());
        LuaHost.idle();
        // Once logged in, an order without its extra field is refused by an alert with the
        // illegal-parameter message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qc_err_giab_parameter_illegal),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A paid purchase whose verification finds the network down: tried again, then the game is told it waits. */
    private static ActivityController<AppActivity> paidWhileOffline(String sku) throws Exception {
        BillingClient.registerProduct(sku, BillingClient.SkuType.INAPP, "$2.99", 2990000, "USD");
        // launch hands back the controller so a test can pause and resume the same game activity.
        ActivityController<AppActivity> app = LuaHost.launch();
        logInAsGuest();
        BillingClient.approveNextPurchase();
        ChannelDelegate.purchase(order(sku));
        // The order is pre-charged before going offline, so only the verification meets the
        // outage.
        savedOrder(sku);

        try (AutoCloseable down = LuaHost.offline("")) {
            // State 5 reaches Lua while offline; the log is cleared afterwards so a later wait
            // sees only the retry's callback.
            assertEquals(5, new JSONObject(LuaHost.awaitLua("onQCGPPayCallback")).getInt("state"));
        }
        ShadowLuaVm.calls.clear();
        return app;
    }

    private static void verifiedAndConsumed(String sku) throws Exception {
        JSONObject result = new JSONObject(LuaHost.awaitLua("onQCGPPayCallback"));
        assertEquals(0, result.getInt("state"));
        assertEquals(sku, result.getString("sku"));
        LuaHost.await(BillingManager.orders::isEmpty);
    }

    @Test
    public void orderLeftUnverifiedIsVerifiedByTheNextInit() throws Exception {
        paidWhileOffline("gem_keep");
        // A new process knows only what the SDK saved.
        BillingManager.orders.clear();
        PurchaseStore.instance.entries.clear();
        // Starting the game again runs its init, which must find the saved order and verify it.
        LuaHost.start();
        verifiedAndConsumed("gem_keep");
    }

    @Test
    public void orderLeftUnverifiedIsVerifiedWhenTheGameResumes() throws Exception {
        ActivityController<AppActivity> app = paidWhileOffline("gem_back");
        // Pausing and resuming the same activity is enough to retry the verification, with no
        // restart.
        app.pause().resume();
        verifiedAndConsumed("gem_back");
    }
}
