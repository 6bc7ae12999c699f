/* Stand-in for Google Play services' GoogleSignIn (stubs/): remembers the signed-in account of this process until
 * signOut. The account comes only from the sign-in screen: the host starts GoogleSignInClient.getSignInIntent()
 * for a result and hands the screen's answer to getSignedInAccountFromIntent. The answer is the sign-in intent
 * (which carries the asked scopes in "scopes", a String[]) with the chosen account's extras "id", "email",
 * "display_name", "id_token" and optionally "expires_at" (epoch millis). An answer without "id" (or none at all)
 * is a failure with the code in "status" (GoogleSignInStatusCodes), SIGN_IN_CANCELLED when it has none. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * Kept only in memory here; Play services keeps the last account across app restarts.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        if (account == null) {
            return false;
        }
        for (Scope scope : scopes) {
            if (!account.scopes.contains(scope)) {
                return false;
            }
        }
        return true;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra("id")) {
            int status = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    : data.getIntExtra("status", GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            return new Task<>(null, new ApiException(status));
        }
        signedIn = new GoogleSignInAccount(data);
        return new Task<>(signedIn, null);
    }
}
