/* Stand-in for Google Play services' OnCompleteListener (stubs/): told of a task once it is done, failed or not. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
