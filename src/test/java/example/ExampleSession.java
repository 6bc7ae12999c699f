/*
 * Drives one scripted game session end to end: it registers two store products, launches
 * AppActivity, then for each step prints the Lua call it imitates, makes that same Java call, and
 * waits for the Lua global function that answers it. Waiting goes through until, which reads
 * ShadowLuaVm.calls from the field printed onward, so each call that reached Lua is printed once
 * and in order. The player's tap and the share screen's result are played through Robolectric: the
 * login screen is built from the intent the game started, and the share result is handed back to
 * the game activity.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ChannelDelegate;
import com.android.billingclient.api.BillingClient;
import com.facebook.FacebookActivity;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.LoginActivity;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.ShadowLuaVm;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The README's example: the host's part of one session. It launches the game's activity with the SDK server
 * stand-in up, plays Lua's calls and a player's taps, and prints each call that reaches Lua. Run it with
 * mvn -B test -Dtest=ExampleSession -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {
    /**
     * Index into ShadowLuaVm.calls of the first call not yet printed; until moves it past each
     * call it prints, so the next wait starts where the last one stopped and neither prints nor
     * matches old calls again.
     */
    private int printed = 0;

    @Test
    public void session() throws Exception {
        // the products the store (billing stand-in) sells
        BillingClient.registerProduct("slime.gems.60", BillingClient.SkuType.INAPP, "$0.99", 990000, "USD");
        // The fourth argument pairs with the price string at a million units per dollar: 990000
        // for $0.99, 4990000 for $4.99.
        BillingClient.registerProduct("slime.gems.300", BillingClient.SkuType.INAPP, "$4.99", 4990000, "USD");

        // setup() takes the activity through create, start and resume before the SDK init is
        // reported from the Lua side.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        lua("Cocos2dxLuaJavaBridge.notifySdkInitOk(\"google\", 1)");
        // Reporting the init is what brings the SDKs up; idle then runs what that call posted to
        // the main looper.
        Cocos2dxLuaJavaBridge.notifySdkInitOk("google", 1);
        LuaHost.idle();

        lua("ChannelDelegate.login({\"mode\":\"normal\"})");
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        LuaHost.idle();
        // login opens its screen with startActivity, and Robolectric only records that intent, so
        // the screen has to be built from it here.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, screen).setup().get();
        System.out.println("player: taps \"" + login.getString(R.string.qc_btn_guest_login) + "\" on the login screen");
        // The button is found by its visible label, so a changed string resource changes which
        // view gets the tap.
        click(login, R.string.qc_btn_guest_login);
        // The login result can arrive from another thread, so this polls instead of a single idle.
        until("onQCGPLoginSucc");

        lua("ChannelDelegate.getGuestAccount()");
        // getGuestAccount answers by its return value, not by a Lua call, so it is printed here
        // rather than waited for.
        System.out.println("  returns " + ChannelDelegate.getGuestAccount());

        lua("Cocos2dxLuaJavaBridge.batchQuerySkuPrice(\"slime.gems.60|slime.gems.300\", \"\")");
        // Both SKUs travel in one string, separated by "|".
        Cocos2dxLuaJavaBridge.batchQuerySkuPrice("slime.gems.60|slime.gems.300", "");
        until("onBatchQuerySkuPrice");

        String order = "{\"sku\":\"slime.gems.60\",\"currency_code\":\"CNY\",\"cny_cent\":\"600\",\"server_id\":1,"
                + "\"order_id\":\"order-1\",\"notify_url\":\"https://game.example/pay\","
                + "\"extra\":\"role=7\"}";
        lua("ChannelDelegate.purchase(" + order + ")");
        ChannelDelegate.purchase(order);
        System.out.println("  (the store answers unpaid)");
        // Returns once Lua's pay callback has been called, whatever the outcome it carries.
        until("onQCGPPayCallback");

        lua("ChannelDelegate.fbShareLink(\"https://game.example/slime\")");
        ChannelDelegate.fbShareLink("https://game.example/slime");
        LuaHost.idle();
        // The share screen is started for a result from the game activity, so its intent is read
        // from the game's shadow, not from the application's.
        IntentForResult share = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("host: hands back the share screen's result, post 1001_2002");
        // receiveResult delivers RESULT_OK and the post id to the game activity as if the share
        // screen had finished with them.
        shadowOf(game).receiveResult(share.intent, Activity.RESULT_OK,
                new Intent().putExtra(FacebookActivity.EXTRA_POST_ID, "1001_2002"));
        until("onQCGPShareCallback");

        lua("ChannelDelegate.logout()");
        ChannelDelegate.logout();
        until("onQCGPLogoutSucc");
    }

    /**
     * Only prints; the matching Java call is made on the line after each use.
     */
    private static void lua(String call) {
        System.out.println("Lua -> " + call);
    }

    /** Runs the session until the Lua function is called, printing each call that reached Lua meanwhile. */
    private void until(String function) throws InterruptedException {
        // Prints every call not yet printed and stops at the first one for the awaited function,
        // leaving later calls for the next wait.
        BooleanSupplier reached = () -> {
            for (int i = printed; i < ShadowLuaVm.calls.size(); i++) {
                System.out.println("  Lua <- " + ShadowLuaVm.calls.get(i));
                printed = i + 1;
                // Matching the name plus "(" keeps a shorter name from matching a longer one:
                // waiting for "onQCGPPay" would not stop at "onQCGPPayCallback(...)".
                if (ShadowLuaVm.calls.get(i).startsWith(function + "(")) {
                    return true;
                }
            }
            return false;
        };
        // await idles the main looper and retries every 20 ms, throwing AssertionError after 10 s.
        LuaHost.await(reached);
    }

    private static void click(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Every view in the window whose text matches the label is collected.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // The first match is clicked; with no match get(0) throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }
}
