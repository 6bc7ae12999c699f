package com.privirix.qcsdk.core;

/**
 * LoginResultHandler: Handles results from login API operations.
 */
public class LoginResultHandler implements LoginFlow.LoginCallback {
	public final Session loginManager;

	public LoginResultHandler(Session loginManager) {
		this.loginManager = loginManager;
	}
}
