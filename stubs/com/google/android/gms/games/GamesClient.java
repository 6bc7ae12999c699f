/* Stand-in for Google Play Games' GamesClient (stubs/): the name (email) of the account it serves. */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class GamesClient {
    private final GoogleSignInAccount account;

    GamesClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<String> getCurrentAccountName() {
        return new Task<>(account.getEmail(), null);
    }
}
