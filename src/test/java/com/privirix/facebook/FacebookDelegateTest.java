/*
 * Checks the facebook plug-in's path to Lua. A recording Lua interface captures every call, and
 * screens the plug-in opens are answered with a result Intent. Login must report "id|token" to
 * onFacebookConnected, and sharing must report the share type to onFBShareSucc.
 */
package com.privirix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The facebook plug-in as SdkMgr drives it: init(Activity, Boolean), then the calls Lua makes by name. */
@RunWith(RobolectricTestRunner.class)
public class FacebookDelegateTest {
    private final List<String> lua = new ArrayList<>();
    private final FacebookDelegate delegate = new FacebookDelegate();
    private Activity activity;

    @Before
    public void setUp() {
        // Each Lua call is recorded as "name:value"; for example, a login reaching Lua appears as
        // "onFacebookConnected:1001|tok-1".
        ToolUtil.setCallLuaInterface((name, value) -> lua.add(name + ":" + value));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, including ones without a sign-in, so the next test starts without
        // this test's login.
        delegate.logout();
        delegate.onDestroy();
    }

    /** The host hands the screen's result back the way SdkMgr.onActivityResult does. */
    private void answer(Intent data) {
        // Takes the screen the plug-in started for a result and passes its request code back so
        // the delegate accepts the answer. If no screen was started, started is null and the next
        // line throws.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        delegate.onActivityResult(started.requestCode, Activity.RESULT_OK, data);
        // Lets work posted to the main thread, such as a Lua call, run before the assertion checks
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginResultReachesLuaAsIdAndToken() {
        delegate.init(activity, false);
        delegate.handleLoginRequest();
        answer(new Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, "tok-1")
                .putExtra(FacebookActivity.EXTRA_USER_ID, "1001").putExtra(FacebookActivity.EXTRA_USER_NAME, "Ann"));
        assertEquals(List.of("onFacebookConnected:1001|tok-1"), lua);
    }

    @Test
    public void storedTokenAndProfileSkipTheLogin() {
        // A token that expires at Long.MAX_VALUE never counts as expired, so the plug-in can use
        // it without opening a screen.
        AccessToken.setCurrentAccessToken(new AccessToken("tok-2", "1002", "Bo", Long.MAX_VALUE));
        Profile.fetchProfileForCurrentAccessToken();
        delegate.init(activity, false);
        delegate.handleLoginRequest();
        assertEquals(List.of("onFacebookConnected:1002|tok-2"), lua);
        // No screen was started for a result, which shows the login screen was skipped.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareResultReachesLuaWithShareType() {
        delegate.init(activity, false);
        // The last argument, 3, is the share type that the success report must echo back to Lua.
        delegate.showShareDialog("title", "desc", "https://game.example/s", "https://game.example/i.png", 3);
        // A result carrying a post id is answered as a completed share.
        answer(new Intent().putExtra(FacebookActivity.EXTRA_POST_ID, "p-9"));
        assertEquals(List.of("onFBShareSucc:3"), lua);
    }
}
