/* Stand-in for the cocos2d-x engine's Cocos2dxHelper (stubs/): the running game activity, the
 * free internal storage, and the listeners Cocos2dxActivity hands activity results to. */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {
    /** Set by Cocos2dxActivity.onCreate. */
    static Activity sActivity;
    static final Set<PreferenceManager.OnActivityResultListener> sOnActivityResultListeners = new LinkedHashSet<>();

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        sOnActivityResultListeners.add(listener);
    }

    /**
     * Free space of the internal storage (the data partition), in megabytes.
     */
    public static float getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024f * 1024f);
    }
}
