/*
 * Starts an activity from a given activity, hides the content view of an SDK BaseActivity if it is
 * visible, and turns off the transition animation.
 */
package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public final class StartActivityTask implements Runnable {
    public final Activity activity;
    public final Intent intent;

    public StartActivityTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
        if (activity instanceof BaseActivity) {
            View contentView = ((BaseActivity) activity).contentView;
            // Only a BaseActivity with a non-null, visible content view is changed; any other
            // activity just starts the intent.
            if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
                contentView.setVisibility(View.GONE);
            }
        }
        // Passing 0 for both animations makes the switch happen with no enter or exit animation.
        activity.overridePendingTransition(0, 0);
    }
}
