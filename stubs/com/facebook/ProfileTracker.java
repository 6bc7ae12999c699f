/* Stand-in for the Facebook SDK's ProfileTracker (stubs/): tracks from its construction until stopTracking, and
 * hears each change of the current Profile. */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
    static final List<ProfileTracker> tracking = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        tracking.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        tracking.remove(this);
    }
}
