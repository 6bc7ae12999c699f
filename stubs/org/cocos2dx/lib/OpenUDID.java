/* Stand-in for the OpenUDID library the cocos2d-x engine ships (stubs/): a per-device id made once
 * from Settings.Secure.ANDROID_ID (a random one where the device has none) and kept in the app's
 * preferences, so it stays the same across runs. */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class OpenUDID {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    public static String getOpenUDIDInContext() {
        Context context = Cocos2dxHelper.getActivity();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(PREF_KEY, null);
        if (udid == null) {
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (udid == null || udid.isEmpty()) {
                udid = UUID.randomUUID().toString().replace("-", "");
            }
            prefs.edit().putString(PREF_KEY, udid).apply();
        }
        return udid;
    }
}
