/* Stand-in for the Facebook SDK's FacebookSdk (stubs/): the SDK's switches. The stand-in talks to no server
 * and needs no app id, so starting it sets nothing up; the debug switch makes app events show in the log. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean debugEnabled;

    public static void sdkInitialize(Context applicationContext) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
