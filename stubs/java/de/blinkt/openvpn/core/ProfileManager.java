// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

import android.content.Context;
import de.blinkt.openvpn.VpnProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stored profiles (kept for the process) and the one last connected. */
public class ProfileManager {
    private static final String PREFERENCES = "VPNList";
    private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";
    private static ProfileManager instance;
    private static VpnProfile connectedProfile;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        // Unlike ics-openvpn, whose manager loads the saved profiles from storage on first use,
        // the map here starts empty in each process.
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public static VpnProfile get(Context context, String profileUUID) {
        if (profileUUID == null) return null;
        return getInstance(context).profiles.get(profileUUID);
    }

    /** The profile that was connected last, e.g. to restart it after the service was killed. */
    public static VpnProfile getLastConnectedProfile(Context context, boolean onBoot) {
        String uuid = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LAST_CONNECTED_PROFILE, null);
        return get(context, uuid);
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(LAST_CONNECTED_PROFILE, profile.getUUIDString()).apply();
        connectedProfile = profile;
    }

    public static void setConnectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }

    public static VpnProfile getConnectedVpnProfile() {
        return connectedProfile;
    }

    public synchronized Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(profiles.values());
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void saveProfile(Context context, VpnProfile profile) {
        // Saving only raises the version and keeps the profile in memory, while ics-openvpn also
        // writes it to storage.
        profile.mVersion += 1;
        profiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        if (connectedProfile == profile) connectedProfile = null;
    }
}
