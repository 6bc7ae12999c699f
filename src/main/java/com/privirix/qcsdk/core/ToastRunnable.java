/*
 * Shows a toast with a chosen message, length and gravity, using the application context so no
 * activity is needed.
 */
package com.privirix.qcsdk.core;

import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final String message;
    public final boolean longDuration;
    public final int gravity;

    public ToastRunnable(String message, boolean longDuration, int gravity) {
        this.message = message;
        this.longDuration = longDuration;
        this.gravity = gravity;
    }

    @Override
    public void run() {
        // UiHelper.application must be set before this runs, or the context lookup fails.
        Toast toast = Toast.makeText(UiHelper.application.getApplicationContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // The offsets are always zero, so the toast sits exactly at the gravity anchor.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
