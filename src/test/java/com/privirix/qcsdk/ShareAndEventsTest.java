/*
 * Drives Facebook link sharing and app-event logging from the Lua side through ChannelDelegate on
 * a started game activity. share launches the link share, reads the URL from the share screen's
 * intent, and feeds back a RESULT_OK intent whose extras decide the outcome: a post id becomes
 * onQCGPShareCallback, while an error message becomes a toast. The event test reads the list of
 * events from QCPlatform's logger, newest last.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.ChannelDelegate;
import com.facebook.FacebookActivity;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.R;

import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Facebook link shares and app events as Lua asks for them. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndEventsTest {

    /** Lua shares the link; the share screen answers with the extras given. */
    private static void share(AppActivity game, String url, Intent answer) {
        ChannelDelegate.fbShareLink(url);
        // Idling lets the share request reach the game activity before its started intent is read.
        LuaHost.idle();
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(url, screen.getStringExtra(FacebookActivity.EXTRA_CONTENT_URL));
        // The reply is RESULT_OK even for failures; only the extras tell a post from an error.
        shadowOf(game).receiveResult(screen, Activity.RESULT_OK, answer);
        LuaHost.idle();
    }

    @Test
    public void sharedPostReachesLua() throws Exception {
        AppActivity game = LuaHost.start();
        share(game, "https://slime.example/invite?from=42", new Intent().putExtra(FacebookActivity.EXTRA_POST_ID, "post_77"));

        JSONObject shared = new JSONObject(LuaHost.awaitLua("onQCGPShareCallback"));
        assertEquals("https://slime.example/invite?from=42", shared.getString("url"));
        // The callback returns the shared url next to the post id.
        assertEquals("post_77", shared.getString("post_id"));
    }

    @Test
    public void failedShareShowsItsMessage() throws Exception {
        AppActivity game = LuaHost.start();
        share(game, "https://slime.example/a", new Intent().putExtra(FacebookActivity.EXTRA_ERROR_MESSAGE, "Posting is blocked"));
        // With no error code the toast reads "Share err" followed by the error message.
        assertEquals("Share err Posting is blocked", ShadowToast.getTextOfLatestToast());

        share(game, "https://slime.example/b", new Intent().putExtra(FacebookActivity.EXTRA_ERROR_MESSAGE, "timeout")
                .putExtra(FacebookActivity.EXTRA_ERROR_CODE, -8));
        // With code -8 the code appears in parentheses and the localized time-out text replaces
        // the "timeout" message from the extras.
        assertEquals("Share err(-8) " + game.getString(R.string.qc_err_fb_share_time_out), ShadowToast.getTextOfLatestToast());
        // Neither failure reaches Lua's share callback.
        assertTrue(LuaHost.luaCalls().stream().noneMatch(c -> c.startsWith("onQCGPShareCallback(")));
    }

    @Test
    public void initAndCustomEventsReachTheAppEventsLogger() {
        LuaHost.start();
        List<Pair<String, Bundle>> events = QCPlatform.getInstance().getFbEventLogger().loggedEvents;
        // Starting the game alone logs the activate-app event.
        assertEquals("fb_mobile_activate_app", events.get(events.size() - 1).first);

        ChannelDelegate.trackCustomEvent("level_up", "12");
        Pair<String, Bundle> event = events.get(events.size() - 1);
        assertEquals("level_up", event.first);
        // The event's value is stored in the bundle under the event name itself, here "12" under
        // level_up.
        assertEquals("12", event.second.getString("level_up"));
    }
}
