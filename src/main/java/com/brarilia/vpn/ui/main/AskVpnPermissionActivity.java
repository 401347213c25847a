/*
 * Gets the system VPN consent and then starts a connection. onStart handles only ACTION_MAIN
 * intents: it stores the profile UUID extra and calls requestVpnPermission. That method either
 * opens the consent screen under START_VPN_PROFILE or, when consent is already held or no consent
 * screen exists, calls onActivityResult directly. On OK, onActivityResult connects through
 * WireguardConnector with the last used host if the WIREGUARD ENABLED flag is on, or through
 * VpnConnector with the stored UUID otherwise. A cancel records a cancelled state in VpnStatus,
 * and both outcomes finish the activity.
 */
package com.brarilia.vpn.ui.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.brarilia.vpn.core.VpnConnector;
import com.brarilia.vpn.util.AppPreferences;
import com.brarilia.vpn.util.FeatureFlags;
import com.brarilia.vpn.util.wireguard.WireguardConnector;

import com.brarilia.vpn.BrariliaVPNApplication;
import com.brarilia.vpn.R;

import de.blinkt.openvpn.core.VpnStatus;

import timber.log.Timber;

public class AskVpnPermissionActivity extends Activity {

    public static final String TAG = "AskVpnPermissionActivity";
    public static final String EXTRA_KEY = "com.brarilia.openvpnwrapper.shortcutProfileUUID";
    //request code for the expected start of the vpn service
    public static final int START_VPN_PROFILE = 70;
    public static final String WGHOST = "wireguard host";

    /**
     * Set in onStart and read later in onActivityResult, which runs only after the consent screen
     * returns or is skipped.
     */
    public String profileUuid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        String action = intent.getAction();

        // Intents with any other action leave the activity open without asking for consent.
        if (Intent.ACTION_MAIN.equals(action)) {
            profileUuid = intent.getStringExtra(EXTRA_KEY);

            if (FeatureFlags.isEnabled(BrariliaVPNApplication.Companion.getInstance(), "WIREGUARD ENABLED")) {
                intent.getStringExtra(WGHOST);
            }

            requestVpnPermission();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Other request codes are ignored, and so are result codes other than OK and CANCELED,
        // which leave the activity open.
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                Timber.d("RESULT_OK EnableVPN");
                BrariliaVPNApplication app = BrariliaVPNApplication.Companion.getInstance();
                if (FeatureFlags.isEnabled(BrariliaVPNApplication.Companion.getInstance(), "WIREGUARD ENABLED")) {
                    Timber.d("Start wireguard connection after permission");
                    // The Wireguard branch ignores profileUuid and connects to the host saved in
                    // AppPreferences.
                    String lastUsedHost = AppPreferences.getLastUsedHost(app);
                    Timber.d("lastUsedHost is %s", lastUsedHost);
                    Timber.w("Can not configure wgProfile");
                    WireguardConnector.connect(lastUsedHost, this);
                } else {
                    VpnConnector.Companion.connect(this, profileUuid);
                }
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Timber.d("RESULT_CANCELED");
                // Publishes LEVEL_CONNECTION_CANCELED through VpnStatus so its state listeners see
                // that the user declined.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        VpnStatus.ConnectionStatus.LEVEL_CONNECTION_CANCELED);
                finish();
            }
        }
    }

    public void requestVpnPermission() {
        Timber.d("launchVPN");
        // VpnService.prepare returns null when this app already holds VPN consent, and otherwise
        // returns an Intent for the system consent dialog.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                //in case there is no vpn service
                Timber.d("vpn not supported");
                // Handled as a user cancel, so the same VpnStatus update and finish apply.
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_CANCELED, null);
            }
        } else { //permission has been given
            // Consent is already held, so no result callback follows; the granted result is
            // handled right away.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }
}
