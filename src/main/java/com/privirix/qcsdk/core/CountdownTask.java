/*
 * Starts a resend countdown on a controller. The button is enabled only when the count is zero or
 * less, and the count is stored on the controller. A repeating tick then redraws the button and
 * lowers the count once a second until it reaches zero.
 */
package com.privirix.qcsdk.core;

import android.os.Handler;

public class CountdownTask implements Runnable {

    public final ResendButtonController controller;
    public final int remainingSeconds;
    public final String label;

    public CountdownTask(ResendButtonController controller, int seconds, String label) {
        this.controller = controller;
        this.remainingSeconds = seconds;
        this.label = label;
    }

    @Override
    public void run() {
        if (controller.button != null) {
            controller.button.setEnabled(remainingSeconds <= 0);
        }
        controller.remainingSeconds = remainingSeconds;
        // new Handler() binds to the calling thread's looper, so run must be called on a thread
        // that has one, and every tick runs on that thread.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        controller.updateButton(controller.button, label);
                    }
                });
                if (controller.remainingSeconds > 0) {
                     controller.remainingSeconds -= 1;
                     handler.postDelayed(this, 1000);
                }
            }
        });
    }
}
