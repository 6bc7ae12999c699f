/*
 * Shows the current Session's account name, email and phone, and decides which bind buttons
 * appear. onResume rebuilds all labels and visibility each time, so the details held in Session at
 * that moment are shown whenever the screen comes back from BindAccountInfoActivity. The email and
 * phone buttons open that activity with mode 3 or 4. The activity stays in UiHelper.activityStack
 * from onCreate until onDestroy.
 */
package com.privirix.qcsdk.abroad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.Locale;

public class AccountInfoActivity extends Activity {
    public TextView labelAccount;
    public TextView labelEmail;
    public TextView labelPhone;
    public Button bindAccountButton;
    public Button bindEmailButton;
    public Button bindPhoneButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_account_info);

        UiHelper.activityStack.add(this);

        this.labelAccount = findViewById(R.id.label_account);
        this.labelEmail = findViewById(R.id.label_email);
        this.labelPhone = findViewById(R.id.label_phone);
        this.bindAccountButton = findViewById(R.id.btn_bind_account);
        this.bindEmailButton = findViewById(R.id.btn_bind_email);
        this.bindPhoneButton = findViewById(R.id.btn_bind_phone);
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

        // Each label starts from its resource text and gets the value appended only when it is
        // present, so a null or empty value leaves just the prefix.
        String accountInfo = this.getString(R.string.qc_account_info_account);
        String emailInfo = this.getString(R.string.qc_account_info_email);
        String phoneInfo = this.getString(R.string.qc_account_info_phone_number);
        String accountName = Session.instance.getAccountName();
        String accountEmail = Session.instance.account.email;
        String accountPhone = Session.instance.account.phone;

        if ((null != accountName) && (! accountName.isEmpty())) {
            accountInfo += accountName;
        }

        // Every control starts visible on each resume, so a type that changed since the last one
        // (a bound guest) gets its own buttons; the checks below only hide.
        this.labelPhone.setVisibility(View.VISIBLE);
        this.bindAccountButton.setVisibility(View.VISIBLE);
        this.bindEmailButton.setVisibility(View.VISIBLE);
        this.bindPhoneButton.setVisibility(View.VISIBLE);
        // Only the language code is compared, so "zh" with any region keeps the phone controls.
        // labelPhone becomes INVISIBLE and keeps its space, while the button becomes GONE and
        // frees it.
        if (! Locale.getDefault().getLanguage().equals("zh")) {
            // Hide phone-related controls
            this.labelPhone.setVisibility(View.INVISIBLE);
            this.bindPhoneButton.setVisibility(View.GONE);
        }

        // Cases follow the login type's ordinal, so they depend on the enum's declaration order;
        // reordering that enum changes which branch runs for each type.
        switch (Session.instance.getLoginType().ordinal()) {
            case 0:
            case 2:
            case 3:
            case 4: {
                // No phone or email binding for these account types.
                this.labelPhone.setVisibility(View.INVISIBLE);
                this.bindPhoneButton.setVisibility(View.GONE);
                this.bindEmailButton.setVisibility(View.GONE);
            } break;

            case 1: {
                // Own account: email and phone can be bound.
                this.bindAccountButton.setVisibility(View.GONE);

                if ((null != accountEmail) && (! accountEmail.isEmpty())) {
                    emailInfo += accountEmail;
                    this.bindEmailButton.setVisibility(View.GONE);
                }

                if ((null != accountPhone) && (! accountPhone.isEmpty())) {
                    phoneInfo += accountPhone;
                    this.bindPhoneButton.setVisibility(View.GONE);
                }
            } break;

            // For an unknown type only the account label is written, with the suffix appended. The
            // return skips the final setText calls, so the email and phone labels keep whatever
            // text they had.
            default: {
                this.labelAccount.setText(accountInfo + "Unknown account type");
                return;
            }
        }

        this.labelAccount.setText(accountInfo);
        this.labelEmail.setText(emailInfo);
        this.labelPhone.setText(phoneInfo);
    }


    public void onClickBackBtn(View v) {
        this.finish();
        // Zero resource ids turn off the exit animation.
        this.overridePendingTransition(0, 0);
    }


    public void onClickConfirmBtn(View v) {
        // Closing is handed to UiHelper.finishAllActivities instead of finishing only this screen.
        UiHelper.finishAllActivities();
    }


    public void onClickBindAccount(View view) {
        // Binding the account itself is left to Session, with this activity passed in.
        Session.instance.promptBindAccount(this);
    }


    public void onClickBindEmail(View view) {
        Intent intent = new Intent(this, BindAccountInfoActivity.class);
        // BindAccountInfoActivity reads "mode" and treats 3 as email binding and 4 as phone
        // binding.
        intent.putExtra("mode", 3);
        UiHelper.startIntentOnUi(this, intent);
    }


    public void onClickBindPhone(View view) {
        Intent intent = new Intent(this, BindAccountInfoActivity.class);
        intent.putExtra("mode", 4);
        UiHelper.startIntentOnUi(this, intent);
    }
}
