/*
 * Shows the login screen, which has an account/password panel and a third-party panel with
 * Facebook, Google and guest buttons. The screen shares the cached account list held in
 * Session.instance. On creation it fills both inputs from the last cached entry. The history
 * drop-down lists that cache in reverse order and can delete entries from it. When the activity is
 * destroyed it writes the whole list back to preferences. A password login is checked locally and
 * then handed to LoginFlow, while the other buttons call Session.loginWithType. onActivityResult
 * forwards results to the Google and Facebook helpers and fills the inputs after registration, and
 * onResume closes the screen once Session reports a login type other than None.
 */
package com.privirix.qcsdk.abroad.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.FacebookLogin;
import com.privirix.qcsdk.core.GlobalFlags;
import com.privirix.qcsdk.core.GoogleSignInHelper;
import com.privirix.qcsdk.core.LocalStorage;
import com.privirix.qcsdk.core.LoginFlow;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

import java.util.Locale;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity
{
	/** 本地字符串缓存（如账户缓存）存储文件名 */
	public static final String PREF_CACHES = "com.privirix.qcabroadsdk.CacheAcctList";

	/**
	 * Set in onCreate and used by the adapter's getView, so no list row can be built before
	 * onCreate has run.
	 */
	public LayoutInflater inflater = null;

	/**
	 * Stays null until the account spinner is first tapped, then is reused; switchLoginMode checks
	 * for null before dismissing it.
	 */
	public PopupWindow accountListPopup = null;
	public CacheAccountAdapter accountAdapter = null;

	public View accountLayout = null; /// 整个用户名输入框以及其子View列表的总布局，用于同步基准宽度
	public TextView accountInput = null; /// 用户名输入框，其高度用于计算弹出列表的高度
	public TextView passwordInput = null;
	public CheckBox rememberCheckBox = null;
	public ImageButton accountSpinner = null;

	/**
	 * Taken from the "mode" extra with a default of 0; switchLoginMode only tests for 0, so any
	 * other value shows the third-party panel.
	 */
	public int loginMode = 0; /// 登录视图布局 0 为账号密码登录， 1 为第三方登录


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qc_activity_pwd_login);
		// Adds this activity to the shared UiHelper stack.
		UiHelper.activityStack.add(this);

		/// 查找子控件
		accountLayout = findViewById(R.id.acct_layout);
		accountInput = findViewById(R.id.input_account);
		passwordInput = findViewById(R.id.input_secure);

		rememberCheckBox = findViewById(R.id.checkbox);
		accountSpinner = findViewById(R.id.account_spinner);
		// progressBar and contentView are not declared here, so they are inherited from
		// BaseActivity.
		progressBar = findViewById(R.id.progress_bar);
		contentView = findViewById(android.R.id.content);

		/// 控制Facebook登录按钮的可见性
		findViewById(R.id.btn_fb_login).setVisibility(GlobalFlags.showFacebookLogin ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_google_sign_in).setVisibility(GlobalFlags.showGoogleLogin ? View.VISIBLE : View.GONE);
		/// 控制游客登录按钮的可见性
		findViewById(R.id.btn_guest_login).setVisibility(GlobalFlags.guestLogin != 0 ? View.VISIBLE : View.GONE);

		/// 创建初始化对象
		inflater = LayoutInflater.from(this);
		accountAdapter = new CacheAccountAdapter();

		/// 初始化缓存的账号，默认显示最新的账号
		Session session = Session.instance;
		int cachedLen = session.getCachedCount();
		// Fills the inputs only when the cache is non-empty; with 3 cached accounts, index 2 is
		// shown.
		if (cachedLen > 0)
		{
			int newest = cachedLen - 1;
			accountInput.setText(session.getCachedAccountName(newest));
			passwordInput.setText(session.getCachedPassword(newest));
		}

		/// 切换登录视图
		loginMode = getIntent().getIntExtra("mode", 0);
		switchLoginMode(loginMode);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		/// 退出时保存缓存的账号到本地
		Session session = Session.instance;
		if (null != session.cachedAccounts)
		{
			// Uses 2n+1 slots: slot 0 holds the count, account i goes at 2i+1 and its password at
			// 2i+2. For n=2 the keys are cache_size, cache_acct_0, cache_pwd_0, cache_acct_1,
			// cache_pwd_1.
			String[] keys = new String[session.cachedAccounts.size() * 2 + 1];
			String[] values = new String[session.cachedAccounts.size() * 2 + 1];

			String value = String.valueOf(session.cachedAccounts.size());
			String key = "cache_size";
			keys[0] = key; /// 缓存队列的长度
			values[0] = value; /// 缓存队列的长度

			for (int i = 0; i < session.cachedAccounts.size(); i++)
			{
				// Locale.US keeps the index digits ASCII whatever the device locale, so the keys
				// stay the same across locales.
				key = String.format(Locale.US, "cache_acct_%d", i);
				value = session.cachedAccounts.get(i).accountName;
				keys[i * 2 + 1] = key;
				values[i * 2 + 1] = value;

				key = String.format(Locale.US, "cache_pwd_%d", i);
				value = session.cachedAccounts.get(i).password;
				keys[i * 2 + 2] = key;
				values[i * 2 + 2] = value;
			}
			// Writes every key/value pair to the PREF_CACHES store in a single call.
			LocalStorage.replacePrefs(PREF_CACHES, keys, values);
		}
	}


	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only forwards to the base class.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		/// 已经登录则关闭自身
		if (Session.instance.getLoginType() != AccountInfo.AccountType.None)
		{
			finish();
			// Zero resource ids turn off the exit animation.
			overridePendingTransition(0, 0); /// 过度动画
		}
	}


	/** 切换登录视图，0 为账号密码登录界面，1 为第三方登录界面*/
	public final void switchLoginMode(int newMode)
	{
		View switchPwdLoginBtn = findViewById(R.id.btn_switch_pwd_login);
		View underlinePwdLogin = findViewById(R.id.under_line_pwd_login);
		View switchTrdLoginBtn = findViewById(R.id.btn_switch_trd_login);
		View underlineTrdLogin = findViewById(R.id.under_line_trd_login);

		View psLayout = findViewById(R.id.sub_layout_acct);
		View trdLayout = findViewById(R.id.sub_layout_trd);

		// Only 0 selects the password panel. INVISIBLE keeps the hidden underline's space, so the
		// tabs do not shift when the panels swap.
		if (newMode == 0)
		{
			psLayout.setVisibility(View.VISIBLE);
			trdLayout.setVisibility(View.GONE);

			// The active tab's button is disabled, so tapping the current tab does nothing.
			switchPwdLoginBtn.setEnabled(false);
			underlinePwdLogin.setVisibility(View.VISIBLE);
			switchTrdLoginBtn.setEnabled(true);
			underlineTrdLogin.setVisibility(View.INVISIBLE);
		}
		else
		{
			psLayout.setVisibility(View.GONE);
			trdLayout.setVisibility(View.VISIBLE);

			switchPwdLoginBtn.setEnabled(true);
			underlinePwdLogin.setVisibility(View.INVISIBLE);
			switchTrdLoginBtn.setEnabled(false);
			underlineTrdLogin.setVisibility(View.VISIBLE);
		}

		/// 强行收起用户列表
		if (accountListPopup != null && accountListPopup.isShowing())
			accountListPopup.dismiss();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		/// 丢回Google登录的回调
		GoogleSignInHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);

		/// 丢回Facebook登录的回调
		FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);

		// The spinner is hidden on any result, including a cancelled one.
		progressBar.setVisibility(View.GONE);

		/// 注册成功返回后填入账号密码
		if (requestCode == 22 && resultCode == RESULT_OK)
		{
			String acct = data.getStringExtra("account");
			String pwd = data.getStringExtra("password");
			accountInput.setText(acct);
			passwordInput.setText(pwd);
		}
	}


	/** 点击空白事件，消失键盘 */
	@Override
	public void onClickBlank(View v)
	{
		super.onClickBlank(v);
		accountInput.clearFocus();
		passwordInput.clearFocus();
	}


	/** 触点击切换到账号密码登录 */
	public void onClickPwdLoginSwitchBtn(View v)
	{
		switchLoginMode(0);
	}


	/** 触发切换到第三方登录 */
	public void onClickTrdLoginSwitchBtn(View v)
	{
		switchLoginMode(1);
	}


	/** 触发记住密码 */
	public void onClickCheckBox(View v)
	{
		// Flips the box; its state is read only when a password login is submitted.
		rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
	}


	/** 点击忘记密码按钮事件的响应函数 */
	public void onClickForgetPassword(View v)
	{
		UiHelper.startActivity(this, CAPTCHAActivity.class);
	}


	/** 点击注册按钮事件的响应函数 */
	public void onClickRegisterBtn(View v)
	{
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, 22); /// 注册界面的请求码
		// Hides this screen's content while the register screen is on top.
		contentView.setVisibility(View.GONE);
		overridePendingTransition(0, 0); /// 过度动画
	}/// onClickRegisterBtn


	/** 触发弹出历史账号列表 */
	public void onClickPopupAccountList(View v)
	{
		/// 构造器中加载PopupWindow视图，值是一个ListView
		if (accountListPopup == null)
		{
			/// 创建一个ListView
			ListView view = new ListView(this);
			/// 对ListView设置全局内间距
			view.setPadding(0, 4, 0, 0);
			/// 设置列表的适配器
			view.setAdapter(accountAdapter);
			/// 把ListView设置为PopupWindow的View
			accountListPopup = new PopupWindow(view, accountLayout.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT, true);
			// The popup is created focusable and given a background drawable.
			accountListPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.qc_drawable_pop_list_bg));

			accountListPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					/// 关闭时设置弹出按钮翻转回来
					accountSpinner.setScaleY(1);
					// Re-applies immersive mode once the popup has closed.
					UiHelper.setImmersiveMode(LoginActivity.this);
				}
			});
		}

		/// 关闭后点击才能再次打开
		if (!accountListPopup.isShowing())
		{
			/// 设置最大的显示高度为3.5个行的高度
			double maxItem = accountAdapter.getCount();
			if (maxItem > 3)
				maxItem = 3.5;
			accountListPopup.setHeight((int) (accountInput.getHeight() * maxItem));
			/** 设置在账号输入布局的下面，坐标为(0, 0)，第一个参数为PopupWindow所锚定的View */
			accountListPopup.showAsDropDown(accountLayout, 0, 0);

			/// 调整下拉按钮的方向
			accountSpinner.setScaleY(-1);
		}
	}


	/** 历史账号列表适配器 */
	public class CacheAccountAdapter extends BaseAdapter
	{
		/***
		 * 获取数据集中一共有多少项数据
		 * @return 总数
		 */
		@Override
		public int getCount()
		{
			int cachedLen = Session.instance.getCachedCount();
			// Reports at least 1, so an empty cache still shows one placeholder row.
			return cachedLen > 0 ? cachedLen : 1;
		}

		/***
		 * 根据指定位置从数据集中取得数据条目对象
		 * @param p 数据集中的位置
		 * @return 位于位置p的数据条目对象
		 */
		@Override
		public Object getItem(final int p)
		{
			Session session = Session.instance;
			String r = "";
			int cachedLen = session.getCachedCount();
			if (p < cachedLen)
			{
				// Reverses the order: with 3 cached accounts, position 0 maps to index 2.
				// Out-of-range positions return an empty string.
				r = session.getCachedAccountName(cachedLen - 1 - p);
			}
			return r;
		}//end of getItem


		/**
		 * 取得数据集项对应的ID，即该条目在缓存账号列表中的下标（列表倒序显示）
		 * @param p 数据位置
		 * @return 数据集项ID
		 */
		@Override
		public long getItemId(int p)
		{
			// Uses the same reversed index. With an empty cache, position 0 gives -1, which the
			// delete handler treats as the placeholder row.
			return Session.instance.getCachedCount() - 1 - p;
		}


		/**
		 * 把某位置的数据集条目创建为一个View展示在ListView中
		 * @param p 新创建数据集项的位置
		 * @param convertView 可复用的旧视图
		 * @param parent       父列表容器
		 * @return 位于p的数据集项View
		 */
		@Override
		public View getView(final int p, View convertView, ViewGroup parent)
		{
			AccountViewHolder holder;
			/// 第一次创建这一项，需要从空白扩展布局
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.qc_list_item_cache_account, null);
				holder = new AccountViewHolder();
				holder.accountText = convertView.findViewById(R.id.itemAccount);
				holder.deleteButton = convertView.findViewById(R.id.btnDeleteItem);
				convertView.setTag(holder);
			}
			/// 从已有的数据集项中取出
			else
			{
				holder = (AccountViewHolder) convertView.getTag();
			}
			/// 设置列表的条目显示
			final int accountIndex = (int) getItemId(p);
			final String accountName = Session.instance.getCachedAccountName(accountIndex);
			holder.accountText.setText(accountName);
			/// 给条目内的TextView注册点击事件监听器
			holder.accountText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {accountInput.setText(accountName);
					passwordInput.setText(Session.instance.getCachedPassword(accountIndex));
					accountListPopup.dismiss();
				}
			});

			holder.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (accountIndex >= 0)
					{
						// Removes the entry from Session's shared list, so the deletion is also
						// persisted in onDestroy.
						Session.instance.cachedAccounts.remove(accountIndex);
						accountAdapter.notifyDataSetChanged();
						double maxItem = accountAdapter.getCount();
						if (maxItem > 3)
							maxItem = 3.5;
						// Applies the same 3.5-row height rule after a deletion; the width here
						// comes from accountInput rather than accountLayout.
						accountListPopup.update(accountInput.getWidth(), (int) (accountInput.getHeight() * maxItem));
					}
					else
						accountListPopup.dismiss();
				}
			});

			return convertView;
		}//end of getView


		/**
		 * 一个内部类，管理账号列表项的视图
		 */
		public class AccountViewHolder
		{
			public TextView accountText;
			public ImageButton deleteButton;
		}
	}/// 历史账号列表适配器类


	/**
	 * 点击确认按钮的处理函数
	 */
	public void onClickNormalLogin(View v)
	{
		/// 获取输入的账号密码
		String account = accountInput.getText().toString();
		String password = passwordInput.getText().toString();

		// Highlights the password field when it is empty and clears the highlight otherwise, on
		// every attempt.
		passwordInput.setSelected(TextUtils.isEmpty(password));

		/// 合法性验证
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password))
		{
			UiHelper.showShortToast(R.string.qc_hint_input_acct_pwd);
			accountInput.setSelected(true); // 设置选中触发红框提示
			return;
		}

		/// 仅限长度为 6~32 的字母、数字、@、_、-、.
		if (!Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", account))
		{
			accountInput.setSelected(true); // 设置选中触发红框提示
			UiHelper.showShortToast(getString(R.string.qc_err_acct_format_illegal));
			return;
		}
		// The account highlight is cleared only after both checks have passed.
		accountInput.setSelected(false);

		AccountInfo acct;
		/// 用输入的账号密码构造账号对象
		acct = new AccountInfo();
		acct.accountType = AccountInfo.AccountType.Normal;
		acct.accountName = account;
		acct.password = password;
		// Password logins always keep the account; the password only while remember password is ticked.
		acct.saveAccount = true;
		acct.savePassword = rememberCheckBox.isChecked();

		/// 尝试使用输入的参数登录
		LoginFlow.instance.loginWithAccount(acct);

		progressBar.setVisibility(View.VISIBLE);
		onClickBlank(v);
	}/// onClickNormalLogin()


	/** 点击游客登录 */
	public void onClickGuestLogin(View v)
	{
		// Passes this activity to Session, and shows the spinner after the request is made.
		Session.instance.loginWithType(this, AccountInfo.AccountType.Guest);
		progressBar.setVisibility(View.VISIBLE);
	}


	/** 发起FB登录 */
	public void onClickFacebookSignIn(View v)
	{
		Session.instance.loginWithType(this, AccountInfo.AccountType.Facebook);
		progressBar.setVisibility(View.VISIBLE);
	}


	/** 发起Google登录 */
	public void onClickGoogleSignIn(View v)
	{
		Session.instance.loginWithType(this, AccountInfo.AccountType.Google);
		progressBar.setVisibility(View.VISIBLE);
	}
}
