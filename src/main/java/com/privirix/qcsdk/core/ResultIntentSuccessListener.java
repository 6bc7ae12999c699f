/*
 * Success listener for a Google Play services task. It casts the result to an Intent and starts it
 * from the stored activity with request code 9004, so the result returns to that activity.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

public class ResultIntentSuccessListener implements OnSuccessListener {
    public final Activity activity;

    public ResultIntentSuccessListener(GoogleGamesHelper google, Activity activity) {
        this.activity =activity;
    }

    @Override
    public void onSuccess(Object o) {
        Intent intent=(Intent)o;
        activity.startActivityForResult(intent, 9004);
    }
}
