/*
 * Validates an account name and password typed on a bind screen and hands them to the shared
 * Session to bind. Empty fields and badly formed account names are flagged through each view's
 * selected state with a toast, and nothing is sent in that case.
 */
package com.privirix.qcsdk.abroad.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.regex.Pattern;

public final class BindAccountActivity extends BaseActivity {
    public TextView accountInput;
    public TextView passwordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_bind_login);
        UiHelper.activityStack.add(this);

        this.accountInput = findViewById(R.id.input_account);
        this.passwordInput = findViewById(R.id.input_secure);

        super.progressBar = findViewById(R.id.progress_bar);
        super.contentView = findViewById(android.R.id.content);
    }

    public void onClickNormalLogin(View v) {
        String account = this.accountInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        // Each field's selected flag is set exactly when it is empty, before any check returns, so
        // both empty fields are marked together.
        this.accountInput.setSelected(TextUtils.isEmpty(account));
        this.passwordInput.setSelected(TextUtils.isEmpty(password));

        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            UiHelper.showShortToast(R.string.qc_hint_input_acct_pwd);
            return;
        }

        // Accepts 6 to 32 characters drawn from letters, digits, @, _, . and -: "user_01" passes,
        // while "ab12" (4 characters) and "a b c d e f" (spaces) fail.
        if (!Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", account)) {
            this.accountInput.setSelected(true);
            UiHelper.showShortToast(getString(R.string.qc_err_acct_format_illegal));
            return;
        } else {
            this.accountInput.setSelected(false);
            this.passwordInput.setSelected(false);
        }

        Session.instance.bindAccount(account, password);
    }

    @Override
    public void onClickBlank(View v) {
        super.onClickBlank(v);
        this.accountInput.clearFocus();
        this.passwordInput.clearFocus();
    }
}
