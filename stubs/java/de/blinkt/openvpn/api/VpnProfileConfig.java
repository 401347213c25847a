// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.api;

/** Server and credentials to write into a stored profile (IOpenVPNAPIService#saveVPNProfile). */
public class VpnProfileConfig {
    public final String server;
    public final String userName;
    public final String password;

    public VpnProfileConfig(String server, String userName, String password) {
        this.server = server;
        this.userName = userName;
        this.password = password;
    }
}
