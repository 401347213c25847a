package com.brarilia.vpn.ui.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.stubs.server.BackendServer;
import com.brarilia.vpn.service.BrariliaOpenVpnService;
import com.brarilia.vpn.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AskVpnPermissionActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Only wireGuardStates sets this, so it is null in the other tests.
     */
    private BackendServer server;

    @After
    public void stopServer() {
        ShadowVpnService.setPrepareResult(null);
        if (server != null) server.stop();
    }

    /**
     * A null uuid is put as a null extra, which the WireGuard tests use.
     */
    private ActivityController<AskVpnPermissionActivity> shortcut(String profileUuid) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, AskVpnPermissionActivity.class)
                .putExtra(AskVpnPermissionActivity.EXTRA_KEY, profileUuid);
        return Robolectric.buildActivity(AskVpnPermissionActivity.class, intent).setup();
    }

    @Test
    public void grantedPermissionConnectsTheShortcutProfile() {
        VpnProfile profile = new VpnProfile("Home");
        ProfileManager.getInstance(app).addProfile(profile);
        ShadowVpnService.setPrepareResult(null); // the user gave the VPN consent before

        AskVpnPermissionActivity screen = shortcut(profile.getUUIDString()).get();

        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(BrariliaOpenVpnService.class.getName(), service.getComponent().getClassName());
        // The service gets the uuid under the package name followed by ".profileUUID".
        assertEquals(profile.getUUIDString(), service.getStringExtra(app.getPackageName() + ".profileUUID"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedPermissionIsPublished() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // The uuid matches no profile; only the refusal path is checked here.
        AskVpnPermissionActivity screen = shortcut("unknown").get();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The screen asked for consent with the START_VPN_PROFILE request code.
        assertEquals(AskVpnPermissionActivity.START_VPN_PROFILE, request.requestCode);

        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        // Cancelling the system dialog publishes USER_VPN_PERMISSION_CANCELLED as the last VPN
        // state and finishes the screen.
        assertEquals("USER_VPN_PERMISSION_CANCELLED", VpnStatus.getLastState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wireGuardFlagConnectsTheLastUsedHost() throws Exception {
        List<String> states = wireGuardStates();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        AskVpnPermissionActivity screen = shortcut(null).get();
        // Consent is marked as given before the result comes back, as it would be after the user
        // accepts.
        ShadowVpnService.setPrepareResult(null);

        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        awaitConnected(states);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wireGuardFlagWithConsentGivenBeforeConnectsTheLastUsedHost() throws Exception {
        List<String> states = wireGuardStates();
        ShadowVpnService.setPrepareResult(null);

        assertTrue(shortcut(null).get().isFinishing());
        awaitConnected(states);
    }

    private List<String> wireGuardStates() throws Exception {
        server = BackendServer.standIn();
        String url = server.start() + "v1/wg/auth";
        // Turns on the WireGuard feature flag in the feature_flags preferences.
        app.getSharedPreferences("feature_flags", Context.MODE_PRIVATE).edit().putBoolean("WIREGUARD ENABLED", true).commit();
        AppPreferences.INSTANCE.setSelectedHostAddress(app, url);
        // A device_id is stored for the connection to use.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_id", "device-1").commit();
        // A copy-on-write list lets awaitConnected read the states while the receiver adds to
        // them.
        List<String> states = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("updateVpnStatus"));
        return states;
    }

    private static void awaitConnected(List<String> states) throws InterruptedException {
        // Waits up to 10 seconds; each round runs due main-looper work and sleeps 20 ms, so there
        // are at most about 500 rounds.
        long end = System.currentTimeMillis() + 10_000;
        while (!states.contains("connected") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout, the message lists every state that did arrive.
        assertTrue(states.toString(), states.contains("connected"));
    }
}
