/*
 * Checks the device-facing static calls Lua makes on Cocos2dxLuaJavaBridge, on a Robolectric
 * device fixed by the class's qualifiers: English, 360 by 640 dp at xhdpi. Each test gets a fresh
 * AppActivity and an emptied ShadowLuaVm.calls, so the exact-list checks see only that test's
 * calls. Calls that show something (toast, vibration, dialog, mail) take effect only after the
 * main looper is idled, so each test idles before it looks. Dialog buttons are then checked
 * through the calls and releases recorded on Lua function handles.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Arrays;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** What Lua asks the device for and shows on it, through Cocos2dxLuaJavaBridge's static methods. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
public class Cocos2dxLuaJavaBridgeTest {
    private AppActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Cleared after setup so the assertions on exact call lists below see only what the test
        // itself causes.
        ShadowLuaVm.calls.clear();
    }

    @Test
    public void deviceQueries() {
        assertEquals("en", Cocos2dxLuaJavaBridge.getSysLang());
        // 360 by 640 dp at xhdpi (2x) is 720 by 1280 px; the expected string puts the larger side
        // first.
        assertEquals("1280*720", Cocos2dxLuaJavaBridge.getScreenMetrics());
        assertEquals("com.privirix.slimegogogo", Cocos2dxLuaJavaBridge.getBundleId());
        assertEquals("Slime Go Go Go", Cocos2dxLuaJavaBridge.getBundleName());
        assertEquals("1.0", Cocos2dxLuaJavaBridge.getBundleVersion());

        // Wi-Fi joined, while the default network is mobile LTE.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is mobile LTE; Wi-Fi is registered separately below, so the two
        // queries read different networks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The expected net mode follows the active mobile LTE network, while isWifiConnected must
        // still find the separately registered Wi-Fi.
        assertEquals("4", Cocos2dxLuaJavaBridge.getNetMode());
        assertTrue(Cocos2dxLuaJavaBridge.isWifiConnected());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // getUniqueID must return ANDROID_ID exactly as stored.
        assertEquals("9774d56d682e549c", Cocos2dxLuaJavaBridge.getUniqueID());
        String udid = Cocos2dxLuaJavaBridge.getOpenUDID();
        // Only non-emptiness and stability across two calls are checked; the value itself is not.
        assertFalse(udid.isEmpty());
        assertEquals(udid, Cocos2dxLuaJavaBridge.getOpenUDID());
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void hongKongAndTaiwanAreTw() {
        // Under a Hong Kong Chinese locale getSysLang must answer "tw".
        assertEquals("tw", Cocos2dxLuaJavaBridge.getSysLang());
    }

    @Test
    public void vibrateAndToast() {
        Cocos2dxLuaJavaBridge.vibrate(250.9f);
        Cocos2dxLuaJavaBridge.showToast("Saved");
        // Vibration and toast take effect only once the main looper runs.
        idle();
        // 250.9 f must come out as 250 ms, so the fraction is dropped, not rounded.
        assertEquals(250, ((ShadowVibrator) shadowOf(activity.getSystemService(android.os.Vibrator.class))).getMilliseconds());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pressedDialogButtonCallsItsLuaHandlerOnceAndReleasesThem() {
        // 7 is the Lua handle for the OK button.
        Cocos2dxLuaJavaBridge.nativeAlert("Notice", "Server busy", "OK", 7);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing OK calls handle 7 once with no value and then releases it.
        assertEquals(Arrays.asList("#7()", "release #7"), ShadowLuaVm.calls);

        ShadowLuaVm.calls.clear();
        Cocos2dxLuaJavaBridge.nativeConfirm("Quit", "Leave the game?", "Yes", "No", 8, 9);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Pressing No calls only handle 9, yet both handles are released, 9 first, so the
        // unpressed button's handle 8 is released too.
        assertEquals(Arrays.asList("#9()", "release #9", "release #8"), ShadowLuaVm.calls);
    }

    @Test
    public void mailOpensAndMissingMarketIsFalse() {
        Cocos2dxLuaJavaBridge.sendMailTo("help@studio.example", "Bug", "It crashed");
        idle();
        // The mail screen is started from the activity, so its intent is read from the activity's
        // shadow.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", mail.getStringExtra(Intent.EXTRA_TEXT));

        // checkActivities(true) makes startActivity throw when no activity resolves the intent;
        // with no store app present, openInMarket must answer false rather than throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(Cocos2dxLuaJavaBridge.openInMarket("market://details?id=com.privirix.slimegogogo", "com.android.vending"));
    }
}
