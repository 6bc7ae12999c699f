/* Stand-in for Google Play services' Task (stubs/): the outcome of one call to the sign-in or games service.
 * A task is done when it is made (a result, or the exception it failed with); its listeners are run on the
 * main looper, as the service does, so under Robolectric they run when the main looper idles. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            // Play services throws a RuntimeExecutionException wrapping the failure here; this
            // stub throws a plain RuntimeException instead.
            throw new RuntimeException(exception);
        }
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
