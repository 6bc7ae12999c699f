/* Stand-in for Google Play services' GoogleSignInAccount (stubs/): the account the sign-in screen answered with
 * (see GoogleSignIn for the extras it is read from) and the scopes it granted. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String displayName;
    private final String idToken;
    private final long expiresAt;
    final Set<Scope> scopes = new HashSet<>();

    GoogleSignInAccount(Intent data) {
        id = data.getStringExtra("id");
        email = data.getStringExtra("email");
        displayName = data.getStringExtra("display_name");
        idToken = data.getStringExtra("id_token");
        expiresAt = data.getLongExtra("expires_at", 0);
        String[] granted = data.getStringArrayExtra("scopes");
        if (granted != null) {
            for (String scope : granted) {
                scopes.add(new Scope(scope));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return expiresAt != 0 && System.currentTimeMillis() >= expiresAt;
    }
}
