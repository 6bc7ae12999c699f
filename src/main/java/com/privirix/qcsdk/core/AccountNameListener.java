package com.privirix.qcsdk.core;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * This implements the raw OnSuccessListener, so the result arrives as an Object and onSuccess has
 * to cast it.
 */
public class AccountNameListener implements OnSuccessListener {
    public final GoogleGamesHelper helper;

    public AccountNameListener(GoogleGamesHelper helper) {
        this.helper = helper;
    }

    /**
     * The object passed in is cast to String; any other type throws ClassCastException.
     */
    @Override
    public void onSuccess(Object o) {
        // the received account name is not used any further
        String accountName = (String) o;
    }
}
