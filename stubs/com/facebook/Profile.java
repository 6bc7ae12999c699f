/* Stand-in for the Facebook SDK's Profile (stubs/): the signed-in user's id and name, taken from the current
 * AccessToken; ProfileTrackers hear of every change. */
package com.facebook;

public class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /** The current token's user becomes the current profile; no token, no profile. */
    public static void fetchProfileForCurrentAccessToken() {
        // Set at once here; the SDK fetches the profile asynchronously over Graph.
        AccessToken token = AccessToken.getCurrentAccessToken();
        Profile profile = token == null ? null : new Profile(token.getUserId(), token.userName);
        Profile old = current;
        current = profile;
        if (old != profile) {
            for (ProfileTracker tracker : ProfileTracker.tracking) {
                tracker.onCurrentProfileChanged(old, profile);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
