/*
 * Collects an email address (mode 3) or a phone number (mode 4) plus a verification code, and
 * binds it to the current Session account. The mode comes from the "mode" extra in onCreate, and
 * every later step branches on it. The usual order starts with onClickCAPTCHA, which validates the
 * input and asks LocalStorage to send a code along with the session token. Then
 * onClickBindAccountInfo validates again and calls Session.bindContacts. In phone mode the area
 * code is picked from a popup list of CountryCode.COUNTRIES, and a tapped row writes its dial code
 * back into inputAreaCode.
 */
package com.privirix.qcsdk.abroad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.CountryCode;
import com.privirix.qcsdk.core.LocalStorage;
import com.privirix.qcsdk.core.ResendButtonController;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.HashMap;
import java.util.regex.Pattern;

final public class BindAccountInfoActivity extends Activity {
    public TextView inputBindInfo = null;
    public TextView inputCaptcha = null;
    /**
     * 3 means email and 4 means phone; it stays 3 when onCreate gets no intent or the extra is
     * absent.
     */
    public int mode = 3;
    public Button captchaButton = null;
    public TextView inputAreaCode = null;
    public LayoutInflater inflater = null;
    public AreaCodeAdapter adapter = null;
    /**
     * Null until the first onClickPopupAreaCodeList, then kept and reused for the life of the
     * activity.
     */
    public PopupWindow areaCodePopup = null;

    /**
     * Lists every entry of CountryCode.COUNTRIES in order. A tap on a row is handled by
     * AreaCodeClickListener.
     */
    public class AreaCodeAdapter extends BaseAdapter {

        /**
         * Stored in each row's tag so that a recycled row skips findViewById.
         */
        private class ViewHolder
        {
            public TextView areaCodeText;
        }

        @Override
        public int getCount() {
            return CountryCode.COUNTRIES.length;
        }

        @Override
        public Object getItem(int i) {
            return CountryCode.COUNTRIES[i];
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, matching the index getItem uses.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null)
            {
                convertView = BindAccountInfoActivity.getInflater(BindAccountInfoActivity.this).inflate(R.layout.qc_area_code_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.areaCodeText = convertView.findViewById(R.id.itemAreaCode);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            CountryCode codeInfo = CountryCode.COUNTRIES[position];
           	// Row text is the string resource named after the region code: for a regionCode of XX
           	// the name looked up is qc_label_area_code_XX.
           	String name = UiHelper.getStringByName(BindAccountInfoActivity.this, "qc_label_area_code_"+codeInfo.regionCode);
            viewHolder.areaCodeText.setText(name);

            // A fresh listener is set on every bind, so a recycled row always acts for the entry
            // it now shows.
            viewHolder.areaCodeText.setOnClickListener(new AreaCodeClickListener(this, codeInfo));

            return convertView;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_bind_account_info);

        UiHelper.activityStack.add(this);

        TextView titleLabel = findViewById(R.id.title);
        this.inputBindInfo = findViewById(R.id.input_bind_info);
        this.captchaButton = findViewById(R.id.btn_CAPTCHA);
        this.inputCaptcha = findViewById(R.id.input_CAPTCHA);

        View areaCodeZone = findViewById(R.id.zone_area_code);
        this.inputAreaCode = findViewById(R.id.input_area_code);
        this.inflater = LayoutInflater.from(this);
        this.adapter = new AreaCodeAdapter();

        Intent i = this.getIntent();
        if (i != null) {
            this.mode = i.getIntExtra("mode", 3);

            // Modes other than 3 and 4 leave the layout's own title, hint and button text
            // untouched.
            if (3 == this.mode) {
                titleLabel.setText(this.getString(R.string.qc_bind_email));
                this.inputBindInfo.setHint(this.getString(R.string.qc_hint_input_email));
                this.inputBindInfo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                this.captchaButton.setText(this.getString(R.string.qc_CAPTCHA_via_email));
                // Not display the area code for email bindings.
                areaCodeZone.setVisibility(View.GONE);
            } else if (4 == this.mode) {
                titleLabel.setText(this.getString(R.string.qc_bind_phone));
                // The area code zone stays visible in phone mode. This hint asks for an area code
                // first and is replaced once AreaCodeClickListener runs.
                this.inputBindInfo.setHint(this.getString(R.string.qc_hint_select_area_code));
                this.inputBindInfo.setInputType(InputType.TYPE_CLASS_PHONE);
                this.captchaButton.setText(this.getString(R.string.qc_CAPTCHA_via_SMS));
            }
        }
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

        // The button is refreshed from the shared sms or email controller, so it matches that
        // controller's state each time the screen returns. Other modes skip this step.
        if (4 == this.mode) {
            ResendButtonController.sms.updateButton(this.captchaButton, this.getString(R.string.qc_CAPTCHA_via_SMS));
        } else if (3 == this.mode) {
            ResendButtonController.email.updateButton(this.captchaButton, this.getString(R.string.qc_CAPTCHA_via_email));
        } else {
            return;
        }
    }


    /**
     * A tap on an area code row: the dial code goes into the area field, the number hint takes
     * that region's length, and the popup closes.
     */
    public class AreaCodeClickListener implements View.OnClickListener {
        public final CountryCode codeInfo;

        public AreaCodeClickListener(AreaCodeAdapter adapter, CountryCode codeInfo) {
            this.codeInfo = codeInfo;
        }

        @Override
        public void onClick(View v) {
            BindAccountInfoActivity activity = BindAccountInfoActivity.this;
            BindAccountInfoActivity.getAreaCodeInput(activity).setText(this.codeInfo.dialCode);
            String format = UiHelper.getStringByName(activity, "qc_hint_input_phone_number");
            // The hint resource is used as a format string, filled with the picked region's
            // phoneLength.
            BindAccountInfoActivity.getBindInfoInput(activity).setHint(String.format(format, this.codeInfo.phoneLength));
            BindAccountInfoActivity.getAreaCodePopup(activity).dismiss();
        }
    }


    /**
     * Static accessors through which the inner classes read this instance's fields.
     */
    public static LayoutInflater getInflater(BindAccountInfoActivity activity)
	{
		return activity.inflater;
	}


    public static TextView getAreaCodeInput(BindAccountInfoActivity activity)
	{
		return activity.inputAreaCode;
	}


    public static TextView getBindInfoInput(BindAccountInfoActivity activity)
	{
		return activity.inputBindInfo;
	}


	public static PopupWindow getAreaCodePopup(BindAccountInfoActivity activity)
	{
		return activity.areaCodePopup;
	}


    public void onClickBackBtn(View v) {
        this.finish();
        this.overridePendingTransition(0, 0);
    }


    public void onClickBindAccountInfo(View v) {
        String bindInfo = this.inputBindInfo.getText().toString();
        String captcha = this.inputCaptcha.getText().toString();
        String areaCode = this.inputAreaCode.getText().toString();
        // Each field's selected state is set from whether it is empty before any check can return.
        // All empty fields are marked at once, and filled ones are unmarked.
        this.inputAreaCode.setSelected(TextUtils.isEmpty(areaCode));
        this.inputBindInfo.setSelected(TextUtils.isEmpty(bindInfo));
        this.inputCaptcha.setSelected(TextUtils.isEmpty(captcha));

        // The code is checked before the contact in both modes.
        if (TextUtils.isEmpty(captcha)) {
            UiHelper.showShortToast(R.string.qc_hint_input_validation_code);
            return;
        }

        if (4 == this.mode) {
            // Accepts digits with at most one leading "+": "+6512" and "6512" pass, while "65 12"
            // and "65-12" fail.
            if (TextUtils.isEmpty(areaCode) || TextUtils.isEmpty(bindInfo) || ! Pattern.matches("^\\+{0,1}[0-9]+$", bindInfo)) {
                UiHelper.showShortToast(R.string.qc_err_phone_format_illegal);
                return;
            }
            // The area code and number are joined with no separator and without the number's
            // leading "+". For example, "65" and "12345" or "+12345" give "6512345".
            Session.instance.bindContacts(captcha, null, areaCode+bindInfo.replaceFirst("^\\+", ""));
        } else if (3 == this.mode) {
            if (TextUtils.isEmpty(bindInfo) || ! Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", bindInfo)) {
                UiHelper.showShortToast(R.string.qc_err_email_format_illegal);
                return;
            }
            // The phone argument is null here, just as the email argument is null in phone mode.
            Session.instance.bindContacts(captcha, bindInfo, null);
        }
    }


	public void onClickBlank(View v){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the tapped view's window token to close the soft keyboard.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void onClickPopupAreaCodeList(View view)
	{
		// Built once; later taps reuse the same popup and adapter.
		if (this.areaCodePopup == null)
		{
			ListView listView = new ListView(this);
			listView.setPadding(2, 2, 2, 2);
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);

	        // 创建一个PopuWidow对象，显示于指定的宽度和高度
	        areaCodePopup = new PopupWindow(listView, inputCaptcha.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT, true);

	        // 设置PopupWindow的背景为灰色
	        areaCodePopup.setBackgroundDrawable(new  ColorDrawable(Color.LTGRAY));
		}

        // A tap while the list is already open does nothing.
        if (!areaCodePopup.isShowing())
        {
        double listSize = adapter.getCount();
        	// Height is the row count times the code field's height, capped at three and a half
        	// rows. With a 48 px field, 2 entries give 96 px and 10 entries give 3.5 × 48 = 168
        	// px. This treats each row as being as tall as that field.
        	if (listSize > 3)
        	{
        		listSize = 3.5;
        	}

    		areaCodePopup.setHeight((int) (listSize * inputCaptcha.getHeight()));
    		// Drops down directly under the area code field, with no offset.
    		areaCodePopup.showAsDropDown(inputAreaCode, 0, 0);
        }
	}

    /**
     * Validates the same way as onClickBindAccountInfo except for the code field, since no
     * verification code is needed before one is requested.
     */
    public void onClickCAPTCHA(View v) {
        String bindInfo = this.inputBindInfo.getText().toString();
        String areaCode = this.inputAreaCode.getText().toString();
        this.inputAreaCode.setSelected(TextUtils.isEmpty(areaCode));
        this.inputBindInfo.setSelected(TextUtils.isEmpty(bindInfo));

        if (4 == this.mode) {
            if (TextUtils.isEmpty(areaCode) || TextUtils.isEmpty(bindInfo) || ! Pattern.matches("^\\+{0,1}[0-9]+$", bindInfo)) {
                UiHelper.showShortToast(R.string.qc_err_phone_format_illegal);
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            // Joined the same way as at bind time, without the leading "+", so the code goes to
            // the same number that will later be bound.
            params.put("phone", areaCode + bindInfo.replaceFirst("^\\+", ""));
            // The session access token travels as "jwt".
            params.put("jwt", Session.instance.getAccessToken());

            // Passes the same SMS label that onResume gives the sms controller, with null as the
            // last argument.
            LocalStorage.sendCaptcha(LocalStorage.CaptchaScene.BindAccountInfo, LocalStorage.CaptchaMethod.SMS, params, this.getString(R.string.qc_CAPTCHA_via_SMS), null);
        } else if (3 == this.mode) {
            if (TextUtils.isEmpty(bindInfo) || ! Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", bindInfo)) {
                UiHelper.showShortToast(R.string.qc_err_email_format_illegal);
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("email", bindInfo);
            params.put("jwt", Session.instance.getAccessToken());

            LocalStorage.sendCaptcha(LocalStorage.CaptchaScene.BindAccountInfo, LocalStorage.CaptchaMethod.Email, params, this.getString(R.string.qc_CAPTCHA_via_email), null);
        }
    }
}
