package com.privirix.qcsdk.core;

/**
 * Told when a request has finished well.
 */
public interface TaskCallback {
    /**
     * There is no failure method; a failed request is not reported through this interface.
     */
    void onComplete();
}
