/* Stand-in for Google Play services' GoogleSignInClient (stubs/): signs in with the options it was made with.
 * Silent sign-in succeeds only with a remembered, unexpired account that granted every asked scope; otherwise
 * the sign-in screen (getSignInIntent, see GoogleSignIn) is required. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        String[] scopes = new String[options.scopes.size()];
        int i = 0;
        for (Scope scope : options.scopes) {
            scopes[i++] = scope.getScopeUri();
        }
        return new Intent(ACTION_SIGN_IN)
                .putExtra("scopes", scopes)
                .putExtra("server_client_id", options.serverClientId);
    }

    /**
     * Answers from memory only; the real silentSignIn can refresh an expired account from Google's
     * servers.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        if (account != null && !account.isExpired()
                && GoogleSignIn.hasPermissions(account, options.scopes.toArray(new Scope[0]))) {
            return new Task<>(account, null);
        }
        return new Task<>(null, new ResolvableApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, getSignInIntent()));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return new Task<>(null, null);
    }
}
