/*
 * Collects an account, a password and its confirmation, and checks them in order: account pattern,
 * non-empty password, matching confirmation, protocol ticked. The first failure shows a toast and
 * highlights the field. Once all checks pass, it builds an AccountInfo and passes it to
 * Session.register. The "mode" extra picks a normal registration (0) or one inside the bind flow
 * (2), which sets bindDevice. LoginActivity opens this screen with request code 22 and reads
 * "account" and "password" extras from a RESULT_OK result.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.CryptoUtil;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity
{
	/// 控件：账号和密码，及其内容
	public TextView accountInput = null;
	public TextView passwordInput = null;
	public TextView passwordVerifyInput = null;
	public CheckBox protocolCheckBox = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		/// 通用执行
		super.onCreate(savedInstanceState);

		setContentView(R.layout.qc_activity_register);
		UiHelper.activityStack.add(this);

		/// 初始化对象
		accountInput = findViewById(R.id.input_account); //(EditText)输入框
		passwordInput = findViewById(R.id.input_password);
		passwordVerifyInput = findViewById(R.id.input_password_verify); //(EditText)输入框
		protocolCheckBox = findViewById(R.id.check_box_protocol); //协议勾选框

		progressBar = findViewById(R.id.progress_bar);
		contentView = findViewById(android.R.id.content);
	}


	/** 空白关闭键盘 */
	@Override
	public void onClickBlank(View v)
	{
		super.onClickBlank(v);
		accountInput.clearFocus();
		passwordInput.clearFocus();
		passwordVerifyInput.clearFocus();
	}


	/// 点击切换协议选择状态
	public void onClickCheckBox(View v)
	{
		protocolCheckBox.setChecked(!protocolCheckBox.isChecked());
	}


	/** 点击注册确认按钮事件的响应函数 */
	public void onClickRegisterBtn(View v)
	{
		String account = accountInput.getText().toString();
		String password = passwordInput.getText().toString();
		String verify = passwordVerifyInput.getText().toString();

		/// 账号名符合规范
		if (TextUtils.isEmpty(account) || !Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", account))
		{
			UiHelper.showShortToast(getString(R.string.qc_err_acct_format_illegal));
			accountInput.setSelected(true); // 设置选中触发红框提示
			return;
		}
		accountInput.setSelected(false);

		/// 判断需要设置密码
		if (TextUtils.isEmpty(password))
		{
			UiHelper.showShortToast(UiHelper.getString(R.string.qc_hint_input_password));
			passwordInput.setSelected(true); /// 设置选中触发红框提示
			passwordVerifyInput.setSelected(true);
			return;
		}

		/// 判断确认密码一致
		if (TextUtils.isEmpty(verify) || !verify.equals(password))
		{
			UiHelper.showShortToast(UiHelper.getString(R.string.qc_err_password_not_consistent));
			passwordInput.setSelected(true); /// 设置选中触发红框提示
			passwordVerifyInput.setSelected(true);
			return;
		}
		// Both password highlights are cleared only after both password checks pass.
		passwordInput.setSelected(false);
		passwordVerifyInput.setSelected(false);

		/// 判断协议是否已勾选
		if (!protocolCheckBox.isChecked())
		{
			UiHelper.showShortToast(getString(R.string.qc_msg_please_agree_user_protocol));
			return;
		}

		Intent intent = this.getIntent();
		if(null != intent) {
			/// 构造用户输入的账号对象并发起注册
			int mode = intent.getIntExtra("mode", 0);
			AccountInfo acct = new AccountInfo();
			acct.accountName = account;
			acct.password = password;
			switch (mode) {
				case 0: /// 普通注册
					break;

				case 2: /// 绑定流程中的注册
					acct.bindDevice = true;
					break;

				// Any mode other than 0 or 2 returns without registering and without any message.
				default:
					return;
			}

			/// 尝试注册
			Session session = Session.instance;
			session.register(this, acct);
		}
	}


	/** 已有账号：绑定模式下回到绑定界面，否则关闭自身退回登录界面 */
	public void onClickHaveAccount(View v)
	{
		/// 获取跳转模式
		Intent i = getIntent();
		int mode = i.getIntExtra("mode", 0);

		/// 如果是绑定界面，返回到绑定界面
		if (mode == 2)
		{
			// Mode 2 starts BindAccountActivity without finishing this one.
			UiHelper.startActivity(this, BindAccountActivity.class);
		}
		/// 否则关闭自身退回登录界面
		else
		{
			finish();
			overridePendingTransition(0, 0); /// 过度动画
		}
	}//onClickHaveAccount(View v)


	/** 查看协议详情 */
	public void onClickProtocol(View v)
	{
		// Appends a random integer as the "r" query value, so each opened URL differs.
		UiHelper.openWebView(getString(R.string.qc_protocol_url)
						+ "?r=" + CryptoUtil.random.nextInt(),
				getString(R.string.qc_protocol_full_name), this);
	}
}
