/* Stand-in for Google Play Games' LeaderboardsClient (stubs/): records the last score submitted to each board in
 * the public field scores, and hands back the leaderboard screens (one board's carries "leaderboard_id"). */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

    public final Map<String, Long> scores = new LinkedHashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String id) {
        return new Task<>(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", id), null);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return new Task<>(new Intent(ACTION_SHOW_ALL_LEADERBOARDS), null);
    }

    public void submitScore(String id, long score) {
        // Keeps the last score here; Play Games keeps the best by the board's order.
        scores.put(id, score);
    }
}
