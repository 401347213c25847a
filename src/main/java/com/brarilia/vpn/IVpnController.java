package com.brarilia.vpn;

import android.app.Activity;

/**
 * A VPN engine as the main screen drives it: bound while the activity is started, connects with a
 * {@link VpnConfig} and reports its state as a {@link com.brarilia.wglib.ConnectionStatus} value.
 */
public interface IVpnController {

    void onStart(Activity activity);

    void onStop(Activity activity);

    void startProfile();

    boolean connect(VpnConfig config);

    boolean disconnect();

    String getStatus();

    boolean createVpnProfile(VpnConfig config);
}
