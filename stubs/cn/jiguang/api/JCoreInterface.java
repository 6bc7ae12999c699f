/* Stand-in for JPush's JCoreInterface (stubs/): the one call this app makes. The stand-in never wakes other
 * apps or is woken by them, so switching wake-ups off leaves nothing to do. */
package cn.jiguang.api;

import android.content.Context;

public class JCoreInterface {

    public static void setWakeEnable(Context context, boolean enable) {
    }
}
