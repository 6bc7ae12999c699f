package com.privirix.qcsdk.core;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

/**
 * Follows the Facebook token from QCPlatformEx.init on: when the token goes away (logout, or
 * Session.logoutFacebook's LoginManager.logOut), the SDK session is cleared.
 */
public final class FacebookAccessTokenTracker extends AccessTokenTracker {

    public FacebookAccessTokenTracker(FacebookLogin facebookLogin) {
    }

    @Override
    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        // Only a lost token clears the session; a refreshed or replaced non-null token leaves it
        // as it is.
        if (currentAccessToken == null) {
            Session.instance.clearAccount();
        }
    }
}
