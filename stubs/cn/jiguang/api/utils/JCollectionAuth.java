/* Stand-in for JPush's JCollectionAuth (stubs/): the one call this app makes. The stand-in starts no
 * background wake-ups, so turning the automatic ones off leaves nothing to do. */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    public static void enableAutoWakeup(Context context, boolean enable) {
    }
}
