/* Stand-in for Google Play Games' AchievementsClient (stubs/): records what the game reports, in the public
 * fields steps (steps added per achievement), unlocked and revealed, and hands back the achievements screen. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public final Map<String, Integer> steps = new LinkedHashMap<>();
    public final Set<String> unlocked = new LinkedHashSet<>();
    public final Set<String> revealed = new LinkedHashSet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<>(new Intent(ACTION_SHOW_ACHIEVEMENTS), null);
    }

    public void unlock(String id) {
        unlocked.add(id);
    }

    public void increment(String id, int numSteps) {
        // Sums without bound here; Play Games caps steps at the achievement's total and then
        // unlocks it.
        steps.merge(id, numSteps, Integer::sum);
    }

    public void reveal(String id) {
        revealed.add(id);
    }
}
