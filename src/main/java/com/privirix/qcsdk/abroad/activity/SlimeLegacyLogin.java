/*
 * Shows a login screen with only Facebook, Google and guest buttons. Each button calls
 * Session.loginWithType with this activity and shows the spinner. onActivityResult forwards every
 * result to the Google and Facebook helpers and then hides the spinner. onResume closes the screen
 * once Session reports a login type other than None.
 */
package com.privirix.qcsdk.abroad.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.AccountInfo;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.FacebookLogin;
import com.privirix.qcsdk.core.GoogleSignInHelper;
import com.privirix.qcsdk.core.Session;
import com.privirix.qcsdk.core.UiHelper;

public final class SlimeLegacyLogin extends BaseActivity
{
	/// 发起FB登录
	public void onClickFacebookSignIn(View v)
	{
		Session.instance.loginWithType(this, AccountInfo.AccountType.Facebook);
		progressBar.setVisibility(View.VISIBLE);
	}


	/// 发起Google登录
	public void onClickGoogleSignIn(View v)
	{
		Session.instance.loginWithType(this, AccountInfo.AccountType.Google);
		progressBar.setVisibility(View.VISIBLE);
	}

	/// 点击游客登录
	public void onClickGuestLogin(View v)
	{
		Session.instance.loginWithType(this, AccountInfo.AccountType.Guest);
		progressBar.setVisibility(View.VISIBLE);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/// 加载QC登录主界面
		setContentView(R.layout.qc_activity_slime_legacy_login);
		// progressBar must be set here, before any button handler shows it.
		progressBar = findViewById(R.id.progress_bar);
		contentView = findViewById(android.R.id.content);
		UiHelper.activityStack.add(this);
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
			overridePendingTransition(0, 0); /// 过度动画
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		/// 丢回Google登录的回调
		GoogleSignInHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);

		/// 丢回Facebook登录的回调
		FacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);

		// The spinner is hidden on every result, whether the login succeeded or was cancelled.
		progressBar.setVisibility(View.GONE);
	}
}
