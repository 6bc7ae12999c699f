/*
 * Shows a progress layout that finishes itself whenever hideLoading is called, with no transition,
 * whether from the close button or from the base class. It adds itself to UiHelper.activityStack
 * on creation and removes itself on destroy.
 */
package com.privirix.qcsdk.abroad.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.core.BaseActivity;
import com.privirix.qcsdk.core.UiHelper;

public class QcProgressActivity extends BaseActivity
{
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qc_progress_dialog);
		UiHelper.activityStack.add(this);

		progressBar = findViewById(R.id.progress_bar);
	}//end of onCreate()


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		UiHelper.activityStack.remove(this);
	}//end of onDestroy()


	/** 点击关闭按钮 */
	public void onClickCloseBtn(View v)
	{
		hideLoading();
	}


	@Override
	public void hideLoading()
	{
		finish();
		overridePendingTransition(0, 0);
	}
}
