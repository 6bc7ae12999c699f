/* Stand-in for the Facebook SDK's FacebookCallback (stubs/): how a login or share result reaches its caller. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
