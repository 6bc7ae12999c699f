package com.privirix.qcsdk.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the SDK screens. Each screen sets progressBar to its loading overlay and contentView to
 * its content; StartActivityTask hides contentView when it opens a screen on top, and it shows
 * again when this screen resumes.
 */
public class BaseActivity extends Activity {
    public View progressBar = null;
    public View contentView = null;

    @Override
    public void onResume() {
        super.onResume();
        // A screen that never set contentView still resumes without error.
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /** A closed screen leaves UiHelper.activityStack, so it is never taken for the top screen. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy.
        UiHelper.activityStack.remove(this);
    }

    /** Hides the loading overlay. */
    public void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /** A tap on the blank area hides the soft keyboard. */
    public void onClickBlank(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's window token names the whole window, so the keyboard closes whichever field
        // has focus.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
