/*
 * Stand-in for ics-openvpn (de.blinkt.openvpn, not served here): starts the engine for a profile. The
 * stand-in tunnel reports CONNECTING at once and CONNECTED on the next turn of the main looper; no
 * packets flow.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    private static VpnProfile running;

    public static void startOpenVpn(VpnProfile startprofile, Context context) {
        ProfileManager.getInstance(context).addProfile(startprofile);
        running = startprofile;
        VpnStatus.updateStateString("CONNECTING", startprofile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running == startprofile) {
                VpnStatus.updateStateString("CONNECTED", startprofile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            }
        });
    }

    static void stopTunnel() {
        if (running != null) {
            running = null;
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
