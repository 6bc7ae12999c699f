package com.privirix.qcsdk.core;

import com.privirix.qcsdk.abroad.QCSDKCallback;

/**
 * SdkCallbackHolder: Holds the static SDK callback for the public API.
 */
public final class SdkCallbackHolder {
	/**
	 * Must be set before any task reports to it, since callers use it without a null check.
	 */
	public static QCSDKCallback callback;
}
