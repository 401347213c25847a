// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

/** Control of a running engine. */
public interface OpenVPNManagement {
    enum PauseReason { NO_NETWORK, USER_PAUSE, SCREEN_OFF }

    void pause(PauseReason reason);

    void resume();

    /** Stops the engine; false when none was running. */
    boolean stopVPN(boolean replaceConnection);
}
