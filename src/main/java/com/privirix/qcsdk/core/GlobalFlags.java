package com.privirix.qcsdk.core;

/**
 * SDK switches set by QCPlatformEx.init and login.
 */
public final class GlobalFlags {
    // login_facebook: LoginActivity shows the Facebook button
    public static boolean showFacebookLogin = true;
    // login_google: LoginActivity shows the Google button
    public static boolean showGoogleLogin = true;
    // login_guest: LoginActivity shows the guest button unless 0
    public static int guestLogin = 1;
    // login mode "legacy": the old-user login screen, no automatic account login
    public static boolean legacyLoginMode = false;
    // a legacy bind is running: the next social login is reported as a bind, not a login
    public static boolean legacyBinding = false;
}
