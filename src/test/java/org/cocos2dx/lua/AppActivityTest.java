/*
 * Checks start-up as the game runs it: LuaHost.launch resets SdkMgr's static init flag and
 * channel, builds AppActivity and reports Lua's SDK init, so each test sees the SDKs come up
 * afresh. The first test checks what the init brings up, that a second init report keeps the same
 * ChannelDelegate, and that onResume reaches the channel and every plug-in, read back from the
 * log. The second checks that an SDK login result arrives in Lua as a global function call with
 * the result's JSON.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.ChannelDelegate;
import com.privirix.qcsdk.core.FacebookLogin;
import com.privirix.qcsdk.core.GoogleBilling;
import com.privirix.qcsdk.core.SdkCallbackHolder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.ShadowLuaVm;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import sdk.SdkConst;
import sdk.SdkMgr;

/** The start: the game's activity launches, Lua reports its SDK init, and the SDKs come up as SdkMgr joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private ActivityController<AppActivity> app;

    private static void idle() {
        LuaHost.idle();
    }

    @Before
    public void launchAndInitFromLua() {
        // Runs before each test, so SDK state set by an earlier test is reset first.
        app = LuaHost.launch();
    }

    @Test
    public void luaInitStartsTheSdksOnceAndResumeReachesThem() {
        assertTrue(Cocos2dxActivity.isDebugMode());
        ChannelDelegate channel = SdkMgr.getChannelDelegate();
        assertNotNull(channel);
        assertTrue(GoogleBilling.instance.billingClient.isReady());
        assertNotNull(FacebookLogin.getInstance().callbackManager);
        // The order of the plug-ins is part of the assertion.
        assertEquals(Arrays.asList("jpush_new", "bugly", "facebook"), SdkMgr.getPluginList());

        Cocos2dxLuaJavaBridge.notifySdkInitOk("google", 1);
        idle();
        // A repeated init report must keep the ChannelDelegate object, not build a new one.
        assertSame(channel, SdkMgr.getChannelDelegate());

        // A local notice Lua set (through the jpush_new plug-in) is shown, and back in the game onResume withdraws it.
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Cocos2dxLuaJavaBridge.setPushEvent("60", "Energy full", "Come back");
        // The notice is set with "60", and the looper is moved 60 s ahead to match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, shadowOf(notifications).size());
        // Cleared so the log checks below see only what the pause and resume wrote.
        ShadowLog.clear();
        app.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(ShadowLog.getLogsForTag("ChannelDelegate").stream().anyMatch(l -> l.msg.equals("onResume")));
        for (String plugin : SdkMgr.getPluginList()) {
            // The expected log line per plug-in, with the class name SdkConst gives for that
            // plug-in's name.
            String call = "invokeDelegate: className = " + SdkConst.getPluginClassName(plugin) + ", methodName = onResume";
            assertTrue(call, ShadowLog.getLogsForTag("SdkMgr").stream().anyMatch(l -> l.msg.equals(call)));
        }
        // Every plug-in has the method: no lookup failed.
        assertTrue(ShadowLog.getLogsForTag("SdkMgr").stream().noneMatch(l -> l.type >= Log.WARN));
    }

    @Test
    public void sdkResultsReachLuaAsGlobalFunctions() throws Exception {
        // Cleared so the single-element list below holds only the callback's call.
        ShadowLuaVm.calls.clear();
        SdkCallbackHolder.callback.onLoginSuccess(new JSONObject().put("uid", "42"));
        // The result reaches Lua through the main looper, so it shows only after idle.
        idle();
        assertEquals(Collections.singletonList("onQCGPLoginSucc({\"uid\":\"42\"})"), ShadowLuaVm.calls);
    }
}
