// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Told when the current profile changes, while tracking. */
public abstract class ProfileTracker {

    private static final List<ProfileTracker> TRACKING = new ArrayList<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * Tracking starts only on startTracking here, while the SDK's constructor already starts it.
     */
    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyChanged(Profile oldProfile, Profile newProfile) {
        for (ProfileTracker tracker : new ArrayList<>(TRACKING)) {
            if (oldProfile != newProfile) {
                tracker.onCurrentProfileChanged(oldProfile, newProfile);
            }
        }
    }
}
