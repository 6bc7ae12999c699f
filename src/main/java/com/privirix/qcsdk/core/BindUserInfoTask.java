/*
 * Makes the given account the session's current one under the session lock, then shows a success
 * dialog over the top activity.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.abroad.R;

public class BindUserInfoTask implements Runnable {
	public final Session loginManager;
	public final AccountInfo account;

	public BindUserInfoTask(Session loginManager, AccountInfo loginInfo) {
		this.loginManager = loginManager;
		this.account = loginInfo;
	}

	@Override
	public void run() {
		Session loginManager = this.loginManager;

		synchronized (loginManager) {
			loginManager.account = this.account;	// 保存用户信息
		}

		UiHelper.showDialog(UiHelper.getString(R.string.qc_msg_bind_user_info_success),
				2, UiHelper.getTopActivity());
	}
}
