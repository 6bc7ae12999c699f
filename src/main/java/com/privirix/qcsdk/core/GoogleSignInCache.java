package com.privirix.qcsdk.core;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The Google account of the last sign-in and its id token; filled by
 * GoogleSignInHelper.handleAccount, cleared by Session.logout.
 */
public final class GoogleSignInCache {
    /**
     * One shared instance; account and token are null before the first sign-in and again after
     * logout.
     */
    public static final GoogleSignInCache instance = new GoogleSignInCache();

    public GoogleSignInAccount account = null;
    public String token = null;
}
