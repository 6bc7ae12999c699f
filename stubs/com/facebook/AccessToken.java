/* Stand-in for the Facebook SDK's AccessToken (stubs/): the signed-in user's token. LoginManager sets the current
 * one on a successful login and clears it on logout; AccessTokenTrackers hear of every change. It also keeps the
 * user's name, which the "me" request and Profile answer from. */
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    final String userName;
    private final long expiresAt;

    /** expiresAt in System.currentTimeMillis() terms, Long.MAX_VALUE for never. */
    public AccessToken(String token, String userId, String userName, long expiresAt) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken) {
            for (AccessTokenTracker tracker : AccessTokenTracker.tracking) {
                // Trackers hear at once on this thread; the SDK notifies them by broadcast.
                tracker.onCurrentAccessTokenChanged(old, accessToken);
            }
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
