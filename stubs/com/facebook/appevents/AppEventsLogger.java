/* Stand-in for the Facebook SDK's AppEventsLogger (stubs/): it sends nothing anywhere; each logger keeps the
 * events logged through it, in order, in loggedEvents (name, and a copy of the parameters or null), and writes
 * them to the log when FacebookSdk's debug switch is on. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(Pair.create(eventName, parameters == null ? null : new Bundle(parameters)));
        if (FacebookSdk.isDebugEnabled()) {
            Log.d("AppEventsLogger", eventName + " " + parameters);
        }
    }
}
