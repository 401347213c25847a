// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Pauses and resumes the running engine; the stand-in reacts to the user's pause only. */
public class DeviceStateReceiver extends BroadcastReceiver {
    private final OpenVPNManagement management;
    private boolean userPaused;

    public DeviceStateReceiver(OpenVPNManagement management) {
        this.management = management;
    }

    public void userPause(boolean pause) {
        if (pause == userPaused) return;
        userPaused = pause;
        if (pause) {
            management.pause(OpenVPNManagement.PauseReason.USER_PAUSE);
        } else {
            management.resume();
        }
    }

    public boolean isUserPaused() {
        return userPaused;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
