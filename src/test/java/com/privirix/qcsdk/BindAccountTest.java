/*
 * Exercises ChannelDelegate.bindAccount with SocialSignInTest's helpers, each test beginning
 * signed out. With no session, bind only toasts the need-login message. With a Google session it
 * opens RegisterActivity, and both registering a new name there and moving on to
 * BindAccountActivity for an existing name end with onQCGPBindAccountSucc reaching Lua, its JSON
 * carrying the account type and name. The screens are built from the intents the delegate started,
 * so the helpers idle the looper before reading them.
 */
package com.privirix.qcsdk;

import static com.privirix.qcsdk.SocialSignInTest.click;
import static com.privirix.qcsdk.SocialSignInTest.signInWithGoogle;
import static com.privirix.qcsdk.SocialSignInTest.started;
import static com.privirix.qcsdk.SocialSignInTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ChannelDelegate;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.BindAccountActivity;
import com.privirix.qcsdk.abroad.activity.RegisterActivity;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.Session;

import org.cocos2dx.lib.ShadowLuaVm;
import org.cocos2dx.lua.LuaHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ChannelDelegate.bindAccount: a guest or social session becomes an account (both cases here bind Google sessions). */
@RunWith(RobolectricTestRunner.class)
public class BindAccountTest {

    @Before
    public void setUp() {
        // Each test needs an empty Lua call log; startSignedOut clears it after signing out of
        // every provider.
        SocialSignInTest.startSignedOut();
    }

    /** Fills the register screen with name and the password "pass-" + name, and registers. */
    private static void register(RegisterActivity screen, String name) {
        screen.accountInput.setText(name);
        screen.passwordInput.setText("pass-" + name);
        screen.passwordVerifyInput.setText("pass-" + name);
        // Agreeing to the protocol is clicked before the register button, the same order every
        // register helper here uses.
        click(screen, R.string.qc_btn_agree_protocol);
        click(screen, R.string.qc_btn_register);
    }

    @Test
    public void bindRegistersTheSessionsAccount() throws Exception {
        ChannelDelegate.bindAccount();
        LuaHost.idle();
        // With no session, bind stops at the toast and opens no screen.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.qc_msg_need_login), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        signInWithGoogle(unique());
        ChannelDelegate.bindAccount();
        // started idles, checks that bindAccount launched RegisterActivity, and builds that screen
        // from its intent.
        RegisterActivity screen = started(RegisterActivity.class);
        String name = unique();
        register(screen, name);
        // The callback's argument is a JSON string; type and name identify the account the session
        // was bound to.
        JSONObject bound = new JSONObject(LuaHost.awaitLua("onQCGPBindAccountSucc"));
        assertEquals("PriviRix", bound.getString("type"));
        assertEquals(name, bound.getString("name"));
        assertTrue("the bind screen closed", screen.isFinishing());
    }

    @Test
    public void haveAnAccountBindsAnExistingOneAndTheGoogleIdOpensIt() throws Exception {
        String name = unique();
        // A RegisterActivity built from an empty intent registers outside any bind flow, so the
        // account exists before the Google session binds to it.
        RegisterActivity plain = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup().get();
        register(plain, name);
        // Waits for the register screen to finish before signing in, so the account is registered
        // first.
        LuaHost.await(plain::isFinishing);

        signInWithGoogle(unique());
        ChannelDelegate.bindAccount();
        // The have-account button on the register screen hands over to BindAccountActivity, which
        // takes a name and password instead.
        click(started(RegisterActivity.class), R.string.qc_btn_have_account);
        BindAccountActivity screen = started(BindAccountActivity.class);
        screen.accountInput.setText(name);
        screen.passwordInput.setText("pass-" + name);
        click(screen, R.string.qc_btn_bind_account);
        JSONObject bound = new JSONObject(LuaHost.awaitLua("onQCGPBindAccountSucc"));
        assertEquals("PriviRix", bound.getString("type"));
        assertEquals(name, bound.getString("name"));

        // the Google id is the server's key (oauth_id): the next login with it opens the bound account
        ShadowLuaVm.calls.clear();
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        LuaHost.awaitLua("onQCGPLoginSucc");
        // Once the login type is Normal the session holds the bound account, and binding again
        // must be refused with the already-normal message.
        LuaHost.await(() -> Session.instance.getLoginType() == AccountInfo.AccountType.Normal);
        ChannelDelegate.bindAccount();
        LuaHost.idle();
        assertEquals(screen.getString(R.string.qc_msg_normal_account_already), ShadowToast.getTextOfLatestToast());
    }
}
