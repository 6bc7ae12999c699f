/*
 * Checks whether the user can use the games service: the account from GoogleSignInHelper must
 * exist and be unexpired, and the last signed-in account for the application context must grant
 * the lite games scope. The shared static instance also carries client references for
 * achievements, leaderboards and games.
 */
package com.privirix.qcsdk.core;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;

public final class GoogleGamesHelper {
    public AchievementsClient achievementsClient = null;
    public LeaderboardsClient leaderboardsClient = null;
    public GamesClient gamesClient = null;

    public static GoogleGamesHelper instance = new GoogleGamesHelper();

    public boolean isSignedInWithGames() {
        GoogleSignInAccount account = GoogleSignInHelper.getInstance().getAccountInfo();
        if (account == null || account.isExpired()) {
            Log.d("GGame", "Google account not login");
            return false;
        }

        return GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(UiHelper.application.getApplicationContext()),
                Games.SCOPE_GAMES_LITE);
    }
}
