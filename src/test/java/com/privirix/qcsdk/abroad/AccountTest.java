/*
 * Tests the account SDK end to end: ChannelDelegate.login and logout, the LoginActivity,
 * RegisterActivity and SlimeLegacyLogin screens, guest login, and the accounts remembered between
 * runs. setUp starts the game and nulls Session.instance.cachedAccounts so each test reads the
 * saved accounts again, as a new process would. Accounts are created either straight on the server
 * with serverAccount or through the register screen, under names the nano clock makes unique. Most
 * tests chain openLogin, a click or logIn, and then loggedIn, which waits for onQCGPLoginSucc and
 * then for the session's email.
 */
package com.privirix.qcsdk.abroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ChannelDelegate;
import com.privirix.qcsdk.abroad.activity.LoginActivity;
import com.privirix.qcsdk.abroad.activity.RegisterActivity;
import com.privirix.qcsdk.abroad.activity.SlimeLegacyLogin;
import com.privirix.qcsdk.core.HttpClient;
import com.privirix.qcsdk.core.LocalStorage;
import com.privirix.qcsdk.core.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.ShadowLuaVm;
import org.cocos2dx.lua.LuaHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account SDK as Lua and a player use it: ChannelDelegate's calls and the login screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The preference file holding the cached guest account name and password.
     */
    private static final String LOGIN_CACHE = "com.privirix.qcabroadsdk.LoginCache";

    @Before
    public void setUp() {
        LuaHost.start();
        // a new process reads the remembered accounts again
        Session.instance.cachedAccounts = null;
    }

    private static String unique(String prefix) {
        // Returns the prefix followed by the nano clock in base 36, so each call gives a new name.
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** An account the server already holds (set-up, straight to the server). */
    private static void serverAccount(String name, String password) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("account", name);
        params.put("password", password);
        CountDownLatch done = new CountDownLatch(1);
        // onError does nothing, so a failed registration shows only as the latch running out after
        // 10 seconds.
        HttpClient.post("https://sdk.studio.example/register", null, params, new HttpClient.ResponseListener() {
            @Override
            public void onResponse(HttpClient.HttpResponse response) {
                done.countDown();
            }

            @Override
            public void onError(String error) {
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The screen the program started last, driven from its intent. */
    private static <T extends Activity> ActivityController<T> started(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Unlike SocialSignInTest.started this does not idle first, and it returns the controller
        // so tests can pause, resume or destroy the screen.
        assertNotNull("a screen opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static ActivityController<LoginActivity> openLogin() {
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        // Idles so the login's screen start is recorded before started reads it.
        LuaHost.idle();
        return started(LoginActivity.class);
    }

    /** Clicks the screen's button with that label (the layouts wire android:onClick). */
    private static void click(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        LuaHost.idle();
    }

    /** Waits for the login to reach Lua, and for the user info that follows it. */
    private static JSONObject loggedIn() throws Exception {
        JSONObject user = new JSONObject(LuaHost.awaitLua("onQCGPLoginSucc"));
        LuaHost.await(() -> Session.instance.account.email != null);
        return user;
    }

    private static void logIn(LoginActivity screen, String name, String password) {
        // Fills the fields directly and clicks the login button; click idles afterwards.
        screen.accountInput.setText(name);
        screen.passwordInput.setText(password);
        click(screen, R.string.qc_btn_login);
    }

    @Test
    public void loginScreenLogsInWithAccountAndPassword() throws Exception {
        String name = unique("login.");
        serverAccount(name, "secret1");
        LoginActivity screen = openLogin().get();

        logIn(screen, name, "");
        // An empty password toasts the fill-in hint.
        assertEquals(screen.getString(R.string.qc_hint_input_acct_pwd), ShadowToast.getTextOfLatestToast());
        logIn(screen, "abc de", "secret1");
        assertEquals(screen.getString(R.string.qc_err_acct_format_illegal), ShadowToast.getTextOfLatestToast());
        // A name with a space toasts the format error; neither case starts a request, so the
        // progress bar stays GONE.
        assertEquals("no request went out", View.GONE, screen.progressBar.getVisibility());

        logIn(screen, name, "wrong1");
        // A wrong password is answered by an alert carrying the server's message, read once the
        // dialog exists.
        LuaHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        logIn(screen, name, "secret1");
        JSONObject user = loggedIn();
        assertEquals(name, user.getString("name"));
        // The login hands Lua a non-empty token along with the name and the account type.
        assertFalse(user.getString("token").isEmpty());
        assertEquals("PriviRix", user.getString("type"));
        assertTrue("the login screen closed", screen.isFinishing());
    }

    @Test
    public void guestLoginIsCachedAndReused() throws Exception {
        click(openLogin().get(), R.string.qc_btn_guest_login);
        JSONObject guest = loggedIn();
        assertEquals("Guest", guest.getString("type"));
        // The guest name is saved under guest_acct, with a guest_password beside it.
        assertEquals(guest.getString("name"), LocalStorage.readPref(LOGIN_CACHE, "guest_acct"));
        assertNotNull(LocalStorage.readPref(LOGIN_CACHE, "guest_password"));

        ChannelDelegate.logout();
        ShadowLuaVm.calls.clear();
        click(openLogin().get(), R.string.qc_btn_guest_login);
        // After logout, guest login gives the same name again, read back from that cache.
        assertEquals(guest.getString("name"), loggedIn().getString("name"));
    }

    @Test
    public void registerFromLoginScreenFillsTheFieldsAndTheyLogIn() throws Exception {
        String name = unique("reg-");
        ActivityController<LoginActivity> screen = openLogin();
        LoginActivity login = screen.get();

        RegisterActivity register = register(login, name);
        LuaHost.await(register::isFinishing);
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        screen.pause();
        // The register result is handed to the login screen by hand: paused, given the register
        // screen's result code and intent, then resumed, which fills both fields.
        shadowOf(login).receiveResult(asked.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        screen.resume();
        assertEquals(name, login.accountInput.getText().toString());
        assertEquals("pass-" + name, login.passwordInput.getText().toString());

        click(login, R.string.qc_btn_login);
        assertEquals(name, loggedIn().getString("name"));

        ChannelDelegate.logout();
        register(openLogin().get(), name);
        LuaHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Registering the same name a second time fails with the server's name-taken alert.
        assertEquals("The account name is taken",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Opens the register screen from the login screen and registers name with the password "pass-" + name. */
    private static RegisterActivity register(LoginActivity login, String name) {
        click(login, R.string.qc_btn_register);
        // peek leaves the request queued, so the caller can still take it later with
        // getNextStartedActivityForResult.
        IntentForResult asked = shadowOf(login).peekNextStartedActivityForResult();
        // The register screen must be started with request code 22.
        assertEquals(22, asked.requestCode);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, asked.intent).setup().get();
        register.accountInput.setText(name);
        register.passwordInput.setText("pass-" + name);
        register.passwordVerifyInput.setText("pass-" + name);
        click(register, R.string.qc_btn_agree_protocol);
        click(register, R.string.qc_btn_register);
        return register;
    }

    @Test
    public void loginUsesTheLastAccountOrAsks() throws Exception {
        ActivityController<LoginActivity> none = openLogin();
        assertEquals(View.VISIBLE, none.get().findViewById(R.id.btn_guest_login).getVisibility());

        ChannelDelegate.login("{\"mode\":\"normal\",\"login_guest\":0}");
        LuaHost.idle();
        // login_guest 0 hides the guest button that a default normal login shows.
        assertEquals(View.GONE, started(LoginActivity.class).get().findViewById(R.id.btn_guest_login).getVisibility());

        ChannelDelegate.login("{\"mode\":\"legacy\"}");
        LuaHost.idle();
        // Legacy mode opens SlimeLegacyLogin instead.
        started(SlimeLegacyLogin.class);

        String name = unique("last_");
        serverAccount(name, "secret2");
        // The first login screen still works even though later screens were opened after it.
        logIn(none.get(), name, "secret2");
        loggedIn();
        LuaHost.start();
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        assertEquals(name, loggedIn().getString("name"));
        // After a logged-in restart, a normal login logs the last account in directly and opens no
        // screen.
        assertNull("no screen opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anUntickedPasswordIsNotKeptAndTheNextLoginAsks() throws Exception {
        String name = unique("nopw_");
        serverAccount(name, "secret4");
        ActivityController<LoginActivity> screen = openLogin();
        // The remember-password box starts ticked, so this click unticks it before logging in.
        click(screen.get(), R.string.qc_btn_remember_password);
        logIn(screen.get(), name, "secret4");
        loggedIn();
        screen.destroy();

        Session.instance.cachedAccounts = null;
        LuaHost.start();
        LoginActivity again = openLogin().get();
        assertEquals(name, again.accountInput.getText().toString());
        // After the cache is reloaded, the name is filled in but the password field stays empty.
        assertEquals("", again.passwordInput.getText().toString());
    }

    @Test
    public void userInfoThatCannotBeFetchedIsReported() throws Exception {
        click(openLogin().get(), R.string.qc_btn_guest_login);
        loggedIn();
        // Toasts left over from the login are reset so only a new one ends the wait.
        ShadowToast.reset();
        try (AutoCloseable down = LuaHost.offline("/user/info")) {
            Session.instance.fetchUserInfo();
            // While the offline block for /user/info is open, the fetch must end in a toast.
            LuaHost.await(() -> ShadowToast.getLatestToast() != null);
        }
    }

    @Test
    public void logoutReachesLuaAndTheNextLoginAsks() throws Exception {
        click(openLogin().get(), R.string.qc_btn_guest_login);
        loggedIn();

        ChannelDelegate.logout();
        assertNotNull(LuaHost.awaitLua("onQCGPLogoutSucc"));
        // The next normal login opens LoginActivity again; started fails if no screen opened.
        openLogin();
    }

    @Test
    public void rememberedAccountsSurviveARestart() throws Exception {
        String name = unique("keep@");
        serverAccount(name, "secret3");
        ActivityController<LoginActivity> screen = openLogin();
        logIn(screen.get(), name, "secret3");
        loggedIn();
        screen.destroy();
        // Logging out keeps the remembered account along with its ticked password.
        ChannelDelegate.logout();

        Session.instance.cachedAccounts = null;
        LuaHost.start();
        LoginActivity again = openLogin().get();
        assertEquals(name, again.accountInput.getText().toString());
        // After the cache is reloaded, the name and the password are both filled in.
        assertEquals("secret3", again.passwordInput.getText().toString());
    }
}
