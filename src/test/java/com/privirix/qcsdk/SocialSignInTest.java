/*
 * Drives Google and Facebook sign-in through the SDK's login screens and the legacy bind calls,
 * and provides static helpers that BindAccountTest and GamesTest reuse. The helpers chain:
 * openLogin asks ChannelDelegate for a normal login and clicks the third-party button, a provider
 * button starts a sign-in activity for result, and chooseGoogleAccount or answerFacebook answer it
 * on the activity that asked. loggedIn then waits for onQCGPLoginSucc and for the user info. Each
 * test begins from startSignedOut, so no session from an earlier test carries over.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ChannelDelegate;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.LoginActivity;
import com.privirix.qcsdk.abroad.activity.SlimeLegacyLogin;
import com.privirix.qcsdk.core.GoogleSignInHelper;
import com.privirix.qcsdk.core.Session;

import java.util.ArrayList;

import org.cocos2dx.lib.ShadowLuaVm;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Google and Facebook sign-in as a player and Lua use them: the login screens and the legacy calls. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    /**
     * The game activity; legacy binds start their sign-in for a result on it, not on a login
     * screen.
     */
    private AppActivity host;

    @Before
    public void setUp() {
        host = startSignedOut();
    }

    /** Starts the game with nobody signed in to the SDK, Google or Facebook (their stand-ins remember the process's user). */
    static AppActivity startSignedOut() {
        AppActivity host = LuaHost.start();
        ChannelDelegate.logout();
        LoginManager.getInstance().logOut();
        GoogleSignInHelper.getInstance().signInClient.signOut();
        LuaHost.idle();
        // The call log is cleared only after idling, so work queued by the sign-outs has run and
        // tests see only their own Lua calls.
        ShadowLuaVm.calls.clear();
        return host;
    }

    static String unique() {
        // The nano clock in base 36, prefixed with u, gives a new id on each call as long as the
        // clock has moved on.
        return "u" + Long.toString(System.nanoTime(), 36);
    }

    /** The screen the program started last, driven from its intent. */
    static <T extends Activity> T started(Class<T> screen) {
        LuaHost.idle();
        // Reading the next started intent removes it from the queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Robolectric records the start without creating the activity, so the screen is built and
        // set up here from that intent; the assert above fails if another screen opened.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void click(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Views are found by their visible text in the current locale; if more than one view
        // carries the label, the first one found is clicked.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws if no view carries the label.
        found.get(0).performClick();
        LuaHost.idle();
    }

    static LoginActivity openLogin() {
        ChannelDelegate.login("{\"mode\":\"normal\"}");
        LoginActivity login = started(LoginActivity.class);
        // The third-party button is clicked before any provider button in every test here.
        click(login, R.string.qc_btn_trd_login);
        return login;
    }

    /** Answers the Google sign-in the activity asked for with that account, or cancels it (null). */
    static void chooseGoogleAccount(Activity asker, String id) {
        LuaHost.idle();
        IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
        // The Google sign-in must have been started with request code 9001.
        assertEquals(9001, asked.requestCode);
        // A null id cancels with no data; otherwise the reply is the request intent plus id,
        // email, display name and a fresh id token, so a display name reads "G " + id.
        Intent chosen = id == null ? null : new Intent(asked.intent).putExtra("id", id)
                .putExtra("email", id + "@gmail.example").putExtra("display_name", "G " + id).putExtra("id_token", unique());
        shadowOf(asker).receiveResult(asked.intent, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
    }

    /** Answers the Facebook login the activity asked for with that user. */
    static void answerFacebook(Activity asker, String userId) {
        LuaHost.idle();
        IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
        // The Facebook login must have gone to FacebookActivity; the reply carries a fresh access
        // token and the given user id.
        assertEquals(FacebookActivity.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(asker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, unique()).putExtra(FacebookActivity.EXTRA_USER_ID, userId));
    }

    /** Waits for the login to reach Lua, and for the user info that follows it. */
    static JSONObject loggedIn() throws Exception {
        JSONObject user = new JSONObject(LuaHost.awaitLua("onQCGPLoginSucc"));
        // Also waits until the session's account has an email, so callers go on only after the
        // follow-up user info is in.
        LuaHost.await(() -> Session.instance.account.email != null);
        return user;
    }

    static JSONObject signInWithGoogle(String id) throws Exception {
        LoginActivity login = openLogin();
        click(login, R.string.qc_btn_google_sign_in);
        chooseGoogleAccount(login, id);
        JSONObject user = loggedIn();
        // A successful sign-in closes the login screen.
        assertTrue("the login screen closed", login.isFinishing());
        return user;
    }

    /** That the Google id is the server's oauth_id: BindAccountTest, a bound Google id opens its account. */
    @Test
    public void googleSignInFromTheLoginScreen() throws Exception {
        String id = unique();
        JSONObject user = signInWithGoogle(id);
        assertEquals("Google", user.getString("type"));
        // The name Lua gets is the Google account's display_name, "G " + id.
        assertEquals("G " + id, user.getString("name"));
    }

    @Test
    public void googleSignInWhoseGameTokenCannotBeFetchedEndsItsLoadingAndSignsOut() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.string.qc_btn_google_sign_in);
        // The account is chosen while offline("/game-token") is open, and the block stays open
        // until the wait below ends.
        try (AutoCloseable down = LuaHost.offline("/game-token")) {
            chooseGoogleAccount(login, unique());
            // The failed token fetch must hide the progress bar and leave no Google account signed
            // in.
            LuaHost.await(() -> login.progressBar.getVisibility() == View.GONE
                    && GoogleSignIn.getLastSignedInAccount(login) == null);
        }
        // Nothing reaches Lua, not even a login failure.
        assertTrue(LuaHost.luaCalls().isEmpty());
    }

    @Test
    public void cancelledGoogleSignInShowsTheFailureAndLogsNobodyIn() {
        LoginActivity login = openLogin();
        click(login, R.string.qc_btn_google_sign_in);
        chooseGoogleAccount(login, null);
        LuaHost.idle();
        // The toast joins the localized failure text, a colon and the status name.
        assertEquals(login.getString(R.string.qc_login_failed) + ": SIGN_IN_CANCELLED", ShadowToast.getTextOfLatestToast());
        assertTrue(LuaHost.luaCalls().isEmpty());
        // The login screen stays open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void facebookLoginFromTheLoginScreenAndLogout() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.string.qc_btn_fb_login);
        answerFacebook(login, unique());
        assertEquals("Facebook", loggedIn().getString("type"));

        ChannelDelegate.logout();
        // Logout reports an empty JSON object to Lua.
        assertEquals("{}", LuaHost.awaitLua("onQCGPLogoutSucc"));
    }

    @Test
    public void legacyModeBindsGoogleAndFacebookToTheGuest() throws Exception {
        ChannelDelegate.login("{\"mode\":\"legacy\"}");
        // Legacy mode opens SlimeLegacyLogin instead of LoginActivity, and its guest button gives
        // a Guest session.
        click(started(SlimeLegacyLogin.class), R.string.qc_btn_guest_login);
        assertEquals("Guest", loggedIn().getString("type"));
        ShadowLuaVm.calls.clear();

        ChannelDelegate.legacyBindAccount("PriviRix");
        LuaHost.idle();
        // Binding the legacy guest to that account type does nothing: no screen opens and Lua
        // hears nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(LuaHost.luaCalls().isEmpty());

        // asked on the game's activity: answers go AppActivity -> SdkMgr -> ChannelDelegate -> QCPlatform
        ChannelDelegate.legacyBindAccount("google");
        chooseGoogleAccount(host, unique());
        JSONObject google = new JSONObject(LuaHost.awaitLua("onQCGPBindAccountSucc"));
        assertEquals("Google", google.getString("type"));
        // Legacy binds report the mode legacyBind next to the provider type.
        assertEquals("legacyBind", google.getString("mode"));

        // Cleared so the wait below sees the Facebook bind and not the Google one.
        ShadowLuaVm.calls.clear();
        ChannelDelegate.legacyBindAccount("facebook");
        answerFacebook(host, unique());
        JSONObject facebook = new JSONObject(LuaHost.awaitLua("onQCGPBindAccountSucc"));
        assertEquals("Facebook", facebook.getString("type"));
        assertEquals("legacyBind", facebook.getString("mode"));
    }
}
