package com.privirix.qcsdk.core;

/**
 * The callback of an account bind: carries the session that BindAccountSuccessTask updates.
 */
public class LoginResultHandler implements LoginFlow.LoginCallback {
	/**
	 * Fixed at construction. BindAccountSuccessTask reads the session through this field.
	 */
	public final Session loginManager;

	public LoginResultHandler(Session loginManager) {
		this.loginManager = loginManager;
	}
}
