package com.privirix.qcsdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.privirix.qcsdk.abroad.R;

/**
 * A message box over an activity. Without setConfirm its button only closes it; setConfirm
 * replaces the button's text and runs the action when it is pressed.
 */
public final class MessageDialog {
    public final AlertDialog.Builder builder;

    private MessageDialog(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /** A null title shows the message alone. */
    public static MessageDialog create(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.qc_btn_confirm, null);
        return new MessageDialog(builder);
    }

    public void setConfirm(String text, final Runnable action) {
        // Replaces the earlier confirm button; only the last setConfirm counts.
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null action fails only when the button is pressed, not when setConfirm is
                // called.
                action.run();
            }
        });
    }

    public void show() {
        // Builds a new dialog on every call; changes made to the builder after show do not reach a
        // dialog already shown.
        builder.show();
    }
}
