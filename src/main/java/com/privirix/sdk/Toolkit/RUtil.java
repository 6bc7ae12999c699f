package com.privirix.sdk.Toolkit;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's own package, for code that is built without the
 * app's R class. An unknown name gives 0.
 */
public class RUtil {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    /** A resource in res/raw. */
    public static int getRaw(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    /**
     * name is the bare resource name, for example "jpush_icon" with type "raw" for
     * R.raw.jpush_icon. Only the app's own package is searched.
     */
    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
