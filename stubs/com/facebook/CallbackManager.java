/* Stand-in for the Facebook SDK's CallbackManager (stubs/): LoginManager and ShareDialog register here, by request
 * code, what turns their screen's result into their FacebookCallback; the host hands every activity result in. */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** False when the request code is none of the SDK's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        // Null data becomes an empty Intent; the SDK keeps null.
        handler.onActivityResult(resultCode, data != null ? data : new Intent());
        return true;
    }
}
