/*
 * Lets a signed-in user bind an email address in two steps. The code button asks for a code sent
 * to the typed address, and the submit button passes that code and address to the shared Session.
 * Both steps check the address with the same pattern, and the code request also carries the
 * session's access token under "jwt". The resend button and its default label are handed to
 * ResendButtonController.email on every resume.
 */
package com.privirix.qcsdk.abroad.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.LocalStorage;
import com.privirix.qcsdk.core.ResendButtonController;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.HashMap;
import java.util.regex.Pattern;

public final class BindEmailActivity extends BaseActivity {
    public TextView emailInput = null;
    public TextView securityCodeInput = null;
    public Button captchaButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_bind_email);
        UiHelper.activityStack.add(this);

        this.emailInput = this.findViewById(R.id.input_email);
        this.securityCodeInput = this.findViewById(R.id.input_security_code);
        this.captchaButton = this.findViewById(R.id.btn_CAPTCHA_via_email);

        super.progressBar = findViewById(R.id.progress_bar);
        super.contentView = findViewById(android.R.id.content);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiHelper.setImmersiveMode(this);
        String emailHint = this.getString(R.string.qc_btn_get_code);
        ResendButtonController.email.updateButton(this.captchaButton, emailHint);
    }

    public void onClickCAPTCHAViaEmail(View v) {
        String email = this.emailInput.getText().toString();

        this.emailInput.setSelected(TextUtils.isEmpty(email));
        if (TextUtils.isEmpty(email) || !Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email)) {
            UiHelper.showShortToast(R.string.qc_err_email_format_illegal);
            return;
        }

        HashMap<String, String> payload = new HashMap<>();
        payload.put("email", email);
        payload.put("jwt", Session.instance.getAccessToken());

        String description = this.getString(R.string.qc_btn_get_code);
        // No callback is given, so this screen takes no step of its own once the code request
        // finishes.
        LocalStorage.sendCaptcha(LocalStorage.CaptchaScene.BindAccountInfo, LocalStorage.CaptchaMethod.Email, payload, description, null);
    }

    public void onClickSubmitButton(View v) {
        String email = this.emailInput.getText().toString();
        String code = this.securityCodeInput.getText().toString();

        this.emailInput.setSelected(TextUtils.isEmpty(email));
        this.securityCodeInput.setSelected(TextUtils.isEmpty(code));

        // The code is checked before the address, so with both fields empty the toast asks for the
        // code, while both fields are still flagged above.
        if (TextUtils.isEmpty(code)) {
            UiHelper.showShortToast(R.string.qc_hint_input_validation_code);
            return;
        }

        if (TextUtils.isEmpty(email) || !Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email)) {
            UiHelper.showShortToast(R.string.qc_err_email_format_illegal);
            return;
        }

        // The email goes in the second slot and the phone slot is null; BindPhoneActivity makes
        // the same call with the two swapped.
        Session.instance.bindContacts(code, email, null);
    }
}
