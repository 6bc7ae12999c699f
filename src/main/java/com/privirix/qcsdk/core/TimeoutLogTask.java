package com.privirix.qcsdk.core;

import java.net.SocketTimeoutException;

/**
 * TimeoutLogTask: Posts a toast message for the timeout of a network request.
 */
public final class TimeoutLogTask implements Runnable {
	public final SocketTimeoutException timeoutException;

	public TimeoutLogTask(SocketTimeoutException timeoutException) {
		this.timeoutException = timeoutException;
	}

	@Override
	public void run() {
		// Shows the exception's own localized message, with no text added.
		UiHelper.showShortToast(this.timeoutException.getLocalizedMessage());
	}
}
