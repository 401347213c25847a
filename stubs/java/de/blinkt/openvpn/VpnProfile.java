package de.blinkt.openvpn;

/** Stand-in for ics-openvpn's VPN profile (only its name, until the engine stand-in lands). */
public class VpnProfile {
    public String mName;

    public String getName() {
        return mName;
    }
}
