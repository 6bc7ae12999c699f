/* Stand-in for Google Play services' ResolvableApiException (stubs/): a failure the user can mend on the screen
 * its intent opens. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(int statusCode, Intent resolution) {
        super(statusCode);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Never throws here; the real one sends a PendingIntent and may throw SendIntentException.
        activity.startActivityForResult(resolution, requestCode);
    }
}
