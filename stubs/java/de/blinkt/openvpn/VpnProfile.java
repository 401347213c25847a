/*
 * Stand-in for ics-openvpn (de.blinkt.openvpn, not served here): a VPN profile, named, with a UUID
 * and the server it connects to.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public String getName() {
        return mName;
    }
}
