// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashSet;
import java.util.Set;

/** The apps allowed to use the external API. */
public class ExternalAppDatabase {
    private static final String PREFERENCES = "de.blinkt.openvpn.externalapps";
    private static final String ALLOWED_APPS = "allowed_apps";
    private final SharedPreferences preferences;

    public ExternalAppDatabase(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isAllowed(String packageName) {
        return preferences.getStringSet(ALLOWED_APPS, new HashSet<>()).contains(packageName);
    }

    public void addApp(String packageName) {
        Set<String> apps = new HashSet<>(preferences.getStringSet(ALLOWED_APPS, new HashSet<>()));
        apps.add(packageName);
        preferences.edit().putStringSet(ALLOWED_APPS, apps).apply();
    }
}
