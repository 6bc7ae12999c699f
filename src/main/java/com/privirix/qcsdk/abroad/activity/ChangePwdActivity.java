/*
 * Second step of a password reset: takes the code sent by email or SMS and a new password typed
 * twice. It posts these, with the account handed over by CAPTCHAActivity, to the password
 * endpoint. The response goes to a ChangePasswordCallback built from the shared LoginFlow and a
 * PasswordChangeNotifier wrapping the current Session. This screen does nothing further after
 * posting.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.ChangePasswordCallback;
import com.privirix.qcsdk.core.HttpClient;
import com.privirix.qcsdk.core.LoginFlow;
import com.privirix.qcsdk.core.PasswordChangeNotifier;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.HashMap;

public final class ChangePwdActivity extends BaseActivity {
    public TextView securityCodeInput;
    public TextView passwordInput;
    public TextView passwordVerifyInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_chg_pwd);
        UiHelper.activityStack.add(this);

        this.securityCodeInput = this.findViewById(R.id.input_security_code);
        this.passwordInput = this.findViewById(R.id.input_password);
        this.passwordVerifyInput = this.findViewById(R.id.input_password_verify);

        super.progressBar = findViewById(R.id.progress_bar);
        super.contentView = findViewById(android.R.id.content);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UiHelper.activityStack.remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiHelper.setImmersiveMode(this);
    }

    public void onClickSubmitButton(View v) {
        String code = this.securityCodeInput.getText().toString();
        final String password = this.passwordInput.getText().toString();
        final String passwordVerify = this.passwordVerifyInput.getText().toString();

        this.securityCodeInput.setSelected(TextUtils.isEmpty(code));
        this.passwordInput.setSelected(TextUtils.isEmpty(password));
        this.passwordVerifyInput.setSelected(TextUtils.isEmpty(passwordVerify));

        // Any empty field stops here without a toast; the selected flags set above are the only
        // sign.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordVerify)) {
            return;
        }

        // This is an exact string comparison, so "abc" and "abc " differ.
        if (!password.equals(passwordVerify)) {
            UiHelper.showShortToast(this.getString(R.string.qc_err_password_not_consistent));
            return;
        }

        Intent intent = this.getIntent();
        // Set by CAPTCHAActivity as the "account" extra; getStringExtra gives null when the screen
        // was started without it.
        final String account = intent.getStringExtra("account");

        Session session = Session.instance;
        LoginFlow loginFlow = LoginFlow.instance;
        PasswordChangeNotifier notifier = new PasswordChangeNotifier(session);
        HashMap<String, String> headers = new HashMap<>();
        // The request body carries the account, the new password and the code, and the UI locale
        // code goes in the Accept-Language header.
        headers.put("Accept-Language", UiHelper.getLocaleCode());
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        params.put("code", code);
        HttpClient.post("https://service.example/password", headers, params, new ChangePasswordCallback(loginFlow, notifier));
    }

    @Override
    public void onClickBlank(View v) {
        // Hides the soft keyboard for the tapped view's window, then clears focus from all three
        // fields; the base handler is not called.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        this.passwordInput.clearFocus();
        this.passwordVerifyInput.clearFocus();
        this.securityCodeInput.clearFocus();
    }
}
