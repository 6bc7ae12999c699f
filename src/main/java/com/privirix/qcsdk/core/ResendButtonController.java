/*
 * Keeps the resend button and its remaining countdown, in one shared instance for the email flow
 * and one for the SMS flow, and redraws the button from that count.
 */
package com.privirix.qcsdk.core;

import android.widget.Button;

import com.privirix.qcsdk.abroad.R;

import java.util.Locale;

public final class ResendButtonController {
    public static ResendButtonController email = new ResendButtonController();
    public static ResendButtonController sms = new ResendButtonController();

    public Button button;
    public int remainingSeconds = 0;

    public void updateButton(Button button, String label) {
        this.button = button;
        if (button == null) return;
        if (remainingSeconds <= 0) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
            // While counting, the given label is replaced; for example, 5 seconds gives the resend
            // text followed by (5).
            label = String.format(Locale.getDefault(), "%s(%d)", UiHelper.getString(R.string.qc_btn_CAPTCHA_resend), remainingSeconds);
        }
        button.setText(label);
    }
}
