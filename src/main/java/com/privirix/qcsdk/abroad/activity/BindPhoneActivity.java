/*
 * Lets a signed-in user bind a phone number built from a dial code picked in a drop-down list and
 * a typed number. The list is a PopupWindow over a ListView fed by AreaCodeAdapter from
 * CountryCode.COUNTRIES. Tapping a row writes the dial code into areaCodeView, sets the number
 * hint and closes the popup. Requesting an SMS code and submitting both require a dial code and a
 * number of digits with an optional leading +, then join the two into one phone string. The code
 * request sends that string with the access token; the submit passes it with the code to
 * Session.bindContacts.
 */
package com.privirix.qcsdk.abroad.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.CountryCode;
import com.privirix.qcsdk.core.LocalStorage;
import com.privirix.qcsdk.core.ResendButtonController;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.HashMap;
import java.util.regex.Pattern;

public class BindPhoneActivity extends BaseActivity {
    public TextView bindInfoInput = null;
    public TextView securityCodeInput = null;
    public TextView areaCodeView = null;
    public Button captchaButton = null;
    public LayoutInflater layoutInflater = null;
    public AreaCodeAdapter areaCodeAdapter = null;
    /**
     * Created on the first tap of the area code field and reused after that; stays null until
     * then.
     */
    public PopupWindow areaCodePopup = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_bind_phone);
        UiHelper.activityStack.add(this);

        this.areaCodeView = this.findViewById(R.id.input_area_code);
        this.bindInfoInput = this.findViewById(R.id.input_bind_info);
        this.securityCodeInput = this.findViewById(R.id.input_security_code);
        this.captchaButton = this.findViewById(R.id.btn_CAPTCHA_via_SMS);

        this.layoutInflater = LayoutInflater.from(this);
        this.areaCodeAdapter = new AreaCodeAdapter();

        super.progressBar = findViewById(R.id.progress_bar);
        super.contentView = findViewById(android.R.id.content);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands the SMS resend button and its default label to the shared controller on every
        // resume.
        ResendButtonController.sms.updateButton(this.captchaButton, this.getString(R.string.qc_btn_CAPTCHA_via_SMS));
    }

    public void onClickCAPTCHAViaSMS(View v) {
        String bindInfo = this.bindInfoInput.getText().toString();
        String areaCode = this.areaCodeView.getText().toString();
        this.areaCodeView.setSelected(TextUtils.isEmpty(areaCode));
        this.bindInfoInput.setSelected(TextUtils.isEmpty(bindInfo));

        // An empty dial code returns here with its own hint, before the number is checked.
        if (TextUtils.isEmpty(areaCode)) {
            UiHelper.showShortToast(this.getString(R.string.qc_hint_select_area_code));
            return;
        }

        // The number must be digits with at most one leading +: "+7700" and "7700" pass, "77-00"
        // fails.
        if (TextUtils.isEmpty(areaCode) || TextUtils.isEmpty(bindInfo) || !Pattern.matches("^\\+{0,1}[0-9]+$", bindInfo)) {
            UiHelper.showShortToast(R.string.qc_err_phone_format_illegal);
            return;
        }

        HashMap<String, String> payload = new HashMap<>();
        // The full phone is the dial code string joined directly to the typed number without its
        // leading '+', e.g. "44" and "7700" or "+7700" give "447700".
        payload.put("phone", areaCode + bindInfo.replaceFirst("^\\+", ""));
        payload.put("jwt", Session.instance.getAccessToken());

        String description = this.getString(R.string.qc_btn_CAPTCHA_via_SMS);
        LocalStorage.sendCaptcha(LocalStorage.CaptchaScene.BindAccountInfo, LocalStorage.CaptchaMethod.SMS, payload, description, null);
    }

    public void onClickSubmitButton(View v) {
        String bindInfo = this.bindInfoInput.getText().toString();
        String code = this.securityCodeInput.getText().toString();
        String areaCode = this.areaCodeView.getText().toString();
        this.areaCodeView.setSelected(TextUtils.isEmpty(areaCode));
        this.bindInfoInput.setSelected(TextUtils.isEmpty(bindInfo));
        this.securityCodeInput.setSelected(TextUtils.isEmpty(code));

        // Checks run in the order code, dial code, number, and only the first failure's toast is
        // shown, though every empty field is already flagged above.
        if (TextUtils.isEmpty(code)) {
            UiHelper.showShortToast(R.string.qc_hint_input_validation_code);
            return;
        }

        if (TextUtils.isEmpty(areaCode)) {
            UiHelper.showShortToast(this.getString(R.string.qc_hint_select_area_code));
            return;
        }

        if (TextUtils.isEmpty(areaCode) || TextUtils.isEmpty(bindInfo) || !Pattern.matches("^\\+{0,1}[0-9]+$", bindInfo)) {
            UiHelper.showShortToast(R.string.qc_err_phone_format_illegal);
            return;
        }

        // Built the same way as the phone sent with the SMS code request, so both requests carry
        // the same string as long as the fields are unchanged in between.
        String phone = areaCode + bindInfo.replaceFirst("^\\+", "");
        Session.instance.bindContacts(code, null, phone);
    }

    public void onClickPopupAreaCodeList(View caller) {
        if (this.areaCodePopup == null) {
            ListView listView = new ListView(this);
            listView.setPadding(2, 2, 2, 2);
            listView.setCacheColorHint(0);
            listView.setAdapter(this.areaCodeAdapter);
            // The width is taken from the security code field when the popup is first created and
            // kept from then on, so that field must already be laid out; the final true makes the
            // popup focusable.
            this.areaCodePopup = new PopupWindow(listView,
                    this.securityCodeInput.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            this.areaCodePopup.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        }

        if (!this.areaCodePopup.isShowing()) {
            int length = this.areaCodeAdapter.getCount();
            // 最多显示三行半
            this.areaCodePopup.setHeight((int) (this.securityCodeInput.getHeight() * (length > 3 ? 3.5 : length)));
            this.areaCodePopup.showAsDropDown(this.areaCodeView, 0, 0);
        }
    }

    /**
     * Adapts CountryCode.COUNTRIES to the list: positions index that array directly, and each item
     * id equals its position.
     */
    public class AreaCodeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return CountryCode.COUNTRIES.length;
        }

        @Override
        public Object getItem(int position) {
            return CountryCode.COUNTRIES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class AreaCodeViewHolder {
            public TextView areaCodeText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row gets a holder stored in its tag, and a reused row reads
            // the holder back instead of looking up the text view again.
            AreaCodeViewHolder viewHolder = null;
            CountryCode countryCode = CountryCode.COUNTRIES[position];

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.qc_list_item_area_code, null);
                viewHolder = new AreaCodeViewHolder();
                viewHolder.areaCodeText = convertView.findViewById(R.id.itemAreaCode);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AreaCodeViewHolder) convertView.getTag();
            }

            // The label is a string resource looked up by name, e.g. region code "GB" reads
            // qc_label_area_code_GB.
            String areaCodeLabel = UiHelper.getStringByName(BindPhoneActivity.this, "qc_label_area_code_" + countryCode.regionCode);
            viewHolder.areaCodeText.setText(areaCodeLabel);

            // The listener is set again on every bind; otherwise a recycled row would keep a
            // listener that captured the country it showed before.
            viewHolder.areaCodeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    areaCodeView.setText(countryCode.dialCode);
                    String format = UiHelper.getStringByName(BindPhoneActivity.this, "qc_hint_input_phone_number");
                    // The hint template is filled with the country's phoneLength, so that number
                    // appears in the hint.
                    String phoneNumberHint = String.format(format, countryCode.phoneLength);
                    bindInfoInput.setHint(phoneNumberHint);
                    areaCodePopup.dismiss();
                }
            });

            return convertView;
        }
    }
}
