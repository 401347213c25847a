// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Told when the current access token changes, while tracking. */
public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKING = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * Tracking starts only on this call; the Facebook SDK's tracker already starts tracking in its
     * constructor.
     */
    public void startTracking() {
        if (!TRACKING.contains(this)) {
            TRACKING.add(this);
        }
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(TRACKING)) {
            if (oldToken != newToken) {
                tracker.onCurrentAccessTokenChanged(oldToken, newToken);
            }
        }
    }
}
