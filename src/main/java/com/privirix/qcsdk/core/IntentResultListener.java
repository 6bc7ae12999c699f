/*
 * Receives an Intent from a successful Google Play Services task and starts it for a result from
 * the stored activity, using the fixed request code 9003.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

public class IntentResultListener implements OnSuccessListener {
    public final Activity activity;

    public IntentResultListener(GoogleGamesHelper googleGamesHelper, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        Intent intent = (Intent) o;
        // The result comes back to this activity's onActivityResult under the same request code
        // 9003.
        activity.startActivityForResult(intent, 9003);
    }
}
