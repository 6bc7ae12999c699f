/* Stand-in for Google Play services' GoogleSignInStatusCodes (stubs/): why a sign-in failed. */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    /** No usable account is remembered: the sign-in screen must be shown. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The user left the sign-in screen without choosing an account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            case SIGN_IN_CANCELLED:
                return "SIGN_IN_CANCELLED";
            // Only two codes are named here; Play services names its other codes too.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
