package com.privirix.qcsdk.core;

/**
 * SDK switches set by QCPlatformEx.init and login. The names are kept from the callers; the
 * comments say what each one does.
 */
public final class GlobalFlags {
    // login_facebook: LoginActivity shows the Facebook button
    public static boolean isLogEnabled = true;
    // login_google: LoginActivity shows the Google button
    public static boolean isAnalyticsEnabled = true;
    // login_guest: LoginActivity shows the guest button unless 0
    public static int logLevel = 1;
    // login mode "legacy": the old-user login screen, no automatic account login
    public static boolean isSdkReady = false;
    // a legacy bind is running: the next social login is reported as a bind, not a login
    public static boolean isDebugMode = false;
}
