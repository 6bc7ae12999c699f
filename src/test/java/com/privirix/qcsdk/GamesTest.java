/*
 * Drives Play Games calls through the Cocos2dxLuaJavaBridge statics and ChannelDelegate across
 * three phases of one test: signed out, signed in with Google, and logged out again. While Games
 * is unavailable each call logs one WARN under the ChannelDelegate tag and starts no screen. While
 * it is available, increments, unlocks and scores land on the clients held by
 * GoogleGamesHelper.instance, and the display calls start the Games screens. The clients are
 * captured while signed in and checked again after logout, to show that nothing more reached them.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.ChannelDelegate;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.privirix.qcsdk.core.GoogleGamesHelper;

import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.LuaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** Play Games as Lua reaches it (ChannelDelegate's statics), after a Google sign-in that granted the games scope. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Issues six calls, each of which either reaches Games or logs one refusal; the closing idle
     * runs anything they posted.
     */
    private static void playAll() {
        Cocos2dxLuaJavaBridge.incrementGoogleAchievement("ach_steps", 3, 1);
        Cocos2dxLuaJavaBridge.incrementGoogleAchievement("ach_badge", 1, 0);
        Cocos2dxLuaJavaBridge.submitGoogleLeaderboardScore("lb_best", 1200);
        Cocos2dxLuaJavaBridge.displayGoogleAchievements();
        Cocos2dxLuaJavaBridge.displayGoogleLeaderboard("lb_best");
        Cocos2dxLuaJavaBridge.displayAllGoogleLeaderboards();
        LuaHost.idle();
    }

    /**
     * Counts WARN entries under the ChannelDelegate tag with exactly that message; clearing the
     * log before each phase keeps the count per phase.
     */
    private static long refusals() {
        return ShadowLog.getLogsForTag("ChannelDelegate").stream()
                .filter(l -> l.type == Log.WARN && l.msg.equals("Google Game服务不可用")).count();
    }

    @Test
    public void gamesServeOnlyWhileSignedInWithGoogle() throws Exception {
        SocialSignInTest.startSignedOut();
        ShadowLog.clear();
        assertFalse(ChannelDelegate.isGoogleGameAvailable());
        playAll();
        // Six refusals, one for each call in playAll.
        assertEquals(6, refusals());
        assertNull(app().getNextStartedActivity());

        SocialSignInTest.signInWithGoogle(SocialSignInTest.unique());
        // The sign-in flow's own screens are dropped so only the Games screens are read below.
        app().clearNextStartedActivities();
        assertTrue(ChannelDelegate.isGoogleGameAvailable());
        ShadowLog.clear();
        playAll();
        // ach_steps was already given 3 by playAll, so this adds 2 more.
        ChannelDelegate.incrementAchievement("ach_steps", 2, 1);
        ChannelDelegate.incrementAchievement("ach_zero", 0, 0);
        assertEquals(0, refusals());
        AchievementsClient achievements = GoogleGamesHelper.instance.achievementsClient;
        LeaderboardsClient leaderboards = GoogleGamesHelper.instance.leaderboardsClient;
        // ach_steps totals 3 + 2 = 5, ach_zero has no entry after its zero call, and ach_badge
        // shows among the unlocked rather than in steps.
        assertEquals(Collections.singletonMap("ach_steps", 5), achievements.steps);
        assertEquals(Collections.singleton("ach_badge"), achievements.unlocked);
        assertEquals(Collections.singletonMap("lb_best", 1200L), leaderboards.scores);
        // The screens, the latest first.
        assertEquals(LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS, app().getNextStartedActivity().getAction());
        Intent board = app().getNextStartedActivity();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.getAction());
        // The leaderboard to show travels as the leaderboard_id extra.
        assertEquals("lb_best", board.getStringExtra("leaderboard_id"));
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, app().getNextStartedActivity().getAction());

        ChannelDelegate.logout();
        LuaHost.awaitLua("onQCGPLogoutSucc");
        // Logout makes Games unavailable again: the same six calls are refused and the clients
        // keep their earlier totals.
        assertFalse(ChannelDelegate.isGoogleGameAvailable());
        playAll();
        assertEquals(6, refusals());
        assertNull(app().getNextStartedActivity());
        assertEquals(Collections.singletonMap("ach_steps", 5), achievements.steps);
        assertEquals(Collections.singletonMap("lb_best", 1200L), leaderboards.scores);
    }
}
