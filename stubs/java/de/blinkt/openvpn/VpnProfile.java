// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import de.blinkt.openvpn.core.OpenVPNService;
import java.io.Serializable;
import java.util.UUID;

/** One OpenVPN profile: its server and credentials. */
public class VpnProfile implements Serializable, Cloneable {
    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_USERPASS = 3;

    private UUID mUuid;
    public String mName;
    public String mServerName = "openvpn.example.com";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public int mAuthenticationType = TYPE_CERTIFICATES;
    public String mUsername = "";
    public String mPassword = "";
    public boolean mUserEditable = true;
    public String mProfileCreator;
    public int mVersion;

    public VpnProfile(String name) {
        mUuid = UUID.randomUUID();
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString().toLowerCase();
    }

    public String getName() {
        return TextUtils.isEmpty(mName) ? "No profile name" : mName;
    }

    /** The intent that starts the engine service with this profile. */
    public Intent getStartServiceIntent(Context context) {
        String prefix = context.getPackageName();
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(prefix + ".profileUUID", getUUIDString());
        intent.putExtra(prefix + ".profileVersion", mVersion);
        return intent;
    }

    /** Prepares a restarted profile; user/password and certificate profiles need nothing. */
    public void checkForRestart(Context context) {
    }

    /** 0 when nothing is missing, else the string resource naming what the user must enter. */
    public int needUserPWInput(boolean ignoreTransient) {
        if (mAuthenticationType == TYPE_USERPASS && (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword))) {
            return R.string.password;
        }
        return 0;
    }

    @Override
    public String toString() {
        return mName;
    }
}
