// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/** Starts the engine service for a profile. */
public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile startprofile, Context context) {
        Intent startVPN = startprofile.getStartServiceIntent(context);
        if (startVPN != null) {
            context.startService(startVPN);
        }
    }
}
