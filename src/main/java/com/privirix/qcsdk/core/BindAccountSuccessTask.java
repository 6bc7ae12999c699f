/*
 * Completes an account bind on the UI side. It clears the account's pending flag and makes the
 * account the session's current one under the session lock. It then shows a success toast,
 * refreshes user info, closes the SDK activities and finally sends the session's account as JSON
 * to the SDK callback.
 */
package com.privirix.qcsdk.core;

import com.privirix.qcsdk.abroad.R;

public class BindAccountSuccessTask implements Runnable {
	public final LoginResultHandler owner;
	public final AccountInfo account;

	public BindAccountSuccessTask(LoginResultHandler loginResultHandler, AccountInfo account) {
		this.owner = loginResultHandler;
		this.account = account;
	}

	@Override
	public void run() {
		AccountInfo accountInfo = this.account;
		accountInfo.bindPending = false;

		// Update current user info
		Session loginManager = this.owner.loginManager;
		synchronized (loginManager) {
			loginManager.account = accountInfo;
		}

		UiHelper.showShortToast(UiHelper.getString(R.string.qc_msg_bind_account_success));

		this.owner.loginManager.fetchUserInfo();

		UiHelper.finishAllActivities();

		SdkCallbackHolder.callback.onBindAccountSuccess(this.owner.loginManager.toJson(this.owner.loginManager.account));
	}
}
