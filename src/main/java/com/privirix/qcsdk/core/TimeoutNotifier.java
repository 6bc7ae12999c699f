/*
 * Holds a socket timeout until run, then shows its localized message as a short toast.
 */
package com.privirix.qcsdk.core;

import java.net.SocketTimeoutException;

public final class TimeoutNotifier implements Runnable {
    public final SocketTimeoutException exception;

    public TimeoutNotifier(SocketTimeoutException exception) {
        this.exception = exception;
    }

    @Override
    public void run() {
        UiHelper.showShortToast(exception.getLocalizedMessage());
    }
}
