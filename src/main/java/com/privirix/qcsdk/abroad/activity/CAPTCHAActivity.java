/*
 * First step of a password reset. The user types an account name and asks for a code by email, or
 * by SMS only when the default language is Chinese. Each request checks the account format and
 * sends just the account under the ChangePassword scene. When a request completes, the screen
 * starts ChangePwdActivity on the main thread with the account and a mode of "email" or "phone".
 * Both resend buttons are handed to ResendButtonController on resume and withdrawn with nulls on
 * pause, and a customer service button opens a web view.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.CryptoUtil;
import com.privirix.qcsdk.core.LocalStorage;
import com.privirix.qcsdk.core.ResendButtonController;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.TaskCallback;
import com.privirix.qcsdk.core.UiHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class CAPTCHAActivity extends BaseActivity {
    public TextView accountInput = null;
    public Button emailCaptchaButton = null;
    public Button smsCaptchaButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_captcha);
        UiHelper.activityStack.add(this);

        this.accountInput = this.findViewById(R.id.input_account);
        this.emailCaptchaButton = this.findViewById(R.id.btn_CAPTCHA_via_email);
        this.smsCaptchaButton = this.findViewById(R.id.btn_CAPTCHA_via_SMS);
        String language = Locale.getDefault().getLanguage();
        // Only the language part is compared, so "zh" with any region keeps the SMS button, while
        // "en" hides it.
        if (!language.equals("zh")) {
            this.smsCaptchaButton.setVisibility(View.GONE);
        }

        // 普通账号登录时预填账号
        Session session = Session.instance;
        AccountInfo.AccountType type = session.getLoginType();
        if (type.equals(AccountInfo.AccountType.Normal)) {
            String account = session.getAccountName();
            // A null stored name leaves the field empty.
            this.accountInput.setText(account != null ? account : "");
        }

        super.progressBar = findViewById(R.id.progress_bar);
        super.contentView = findViewById(android.R.id.content);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands both shared controllers null in place of this screen's buttons while it is paused;
        // onResume hands the buttons back, so these calls are paired.
        ResendButtonController.email.updateButton(null, null);
        ResendButtonController.sms.updateButton(null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiHelper.setImmersiveMode(this);
        String emailHint = this.getString(R.string.qc_btn_CAPTCHA_via_email);
        ResendButtonController.email.updateButton(this.emailCaptchaButton, emailHint);

        String smsHint = this.getString(R.string.qc_btn_CAPTCHA_via_SMS);
        ResendButtonController.sms.updateButton(this.smsCaptchaButton, smsHint);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UiHelper.activityStack.remove(this);
    }

    public void onClickBackBtn(View view) {
        this.finish();
        // Zero for both animations makes the screen close without a transition.
        this.overridePendingTransition(0, 0);
    }

    public void onClickCustomerServiceBtn(View view) {
        String locale = UiHelper.getLocaleCode();
        // A random int, possibly negative such as "-17", is added as the r parameter, so
        // successive URLs differ.
        String nonce = String.valueOf(CryptoUtil.random.nextInt());
        String url = "https://service.example/customer?language=" + locale + "&r=" + nonce;
        String title = this.getString(R.string.qc_btn_customer_service);
        UiHelper.openWebView(url, title, this);
    }

    public void onClickCAPTCHAViaEmail(View v) {
        final String account = this.accountInput.getText().toString();
        // Uses the same account rule as the bind screen: 6 to 32 letters, digits, @, _, . or -. A
        // failure flags the field and stops here.
        if (TextUtils.isEmpty(account) || !Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", account)) {
            this.accountInput.setSelected(true);
            UiHelper.showShortToast(R.string.qc_err_acct_format_illegal);
            return;
        }

        this.accountInput.setSelected(false);
        HashMap<String, String> payload = new HashMap<>();
        // Only the account is sent; unlike the bind screens, no access token is added.
        payload.put("account", account);

        String description = CAPTCHAActivity.this.getString(R.string.qc_btn_CAPTCHA_via_email);
        LocalStorage.sendCaptcha(LocalStorage.CaptchaScene.ChangePassword, LocalStorage.CaptchaMethod.Email, payload, description, new TaskCallback() {
            @Override
            public void onComplete() {
                // Starting the next screen is posted to the main thread, whatever thread runs
                // onComplete.
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(CAPTCHAActivity.this, ChangePwdActivity.class);
                        intent.putExtra("account", account);
                        // ChangePwdActivity reads the account extra back when it submits the new
                        // password.
                        intent.putExtra("mode", "email");
                        UiHelper.startIntentOnUi(CAPTCHAActivity.this, intent);
                    }
                });
            }
        });
    }

    public void onClickCAPTCHAViaSMS(View v) {
        final String account = this.accountInput.getText().toString();
        if (TextUtils.isEmpty(account) || !Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", account)) {
            this.accountInput.setSelected(true);
            UiHelper.showShortToast(R.string.qc_err_acct_format_illegal);
            return;
        }

        this.accountInput.setSelected(false);
        HashMap<String, String> payload = new HashMap<>();
        payload.put("account", account);

        String description = CAPTCHAActivity.this.getString(R.string.qc_btn_CAPTCHA_via_SMS);
        LocalStorage.sendCaptcha(LocalStorage.CaptchaScene.ChangePassword, LocalStorage.CaptchaMethod.SMS, payload, description, new TaskCallback() {
            @Override
            public void onComplete() {
                UiHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(CAPTCHAActivity.this, ChangePwdActivity.class);
                        intent.putExtra("account", account);
                        intent.putExtra("mode", "phone");
                        UiHelper.startIntentOnUi(CAPTCHAActivity.this, intent);
                    }
                });
            }
        });
    }

    @Override
    public void onClickBlank(View v) {
        // Hides the soft keyboard for the tapped view's window itself, without calling the base
        // handler, then drops the account field's focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        this.accountInput.clearFocus();
    }
}
