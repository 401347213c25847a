// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.api;

/** A profile as the external API lists it. */
public class APIVpnProfile {
    public final String mUUID;
    public final String mName;
    public final boolean mUserEditable;
    public final String mProfileCreator;

    public APIVpnProfile(String uuid, String name, boolean userEditable, String profileCreator) {
        mUUID = uuid;
        mName = name;
        mUserEditable = userEditable;
        mProfileCreator = profileCreator;
    }
}
