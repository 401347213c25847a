/*
 * Tests the monitoring service and WifiConnectionReceiver against connectivity broadcasts built
 * from shadow NetworkInfo objects. The first test starts the service, checks its own notification,
 * expects an offer to protect a newly joined Wi-Fi, and stops the service with its stop action.
 * The other two connect BrariliaOpenVpnService to localhost through connectVpn, switch the network
 * to mobile, and compare the VPN state afterwards. That state depends on whether defaultAction
 * marks the connection as automatic. VpnStatus is global, so @Before resets it to NOPROCESS.
 */
package com.brarilia.vpn.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brarilia.vpn.common.VpnNotifications;
import com.brarilia.vpn.receiver.NotificationActionReceiver;
import com.brarilia.vpn.receiver.WifiConnectionReceiver;
import com.brarilia.vpn.util.VpnUtil;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppMonitoringServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void noConnection() {
        VpnStatus.updateStateString("NOPROCESS", "", de.blinkt.openvpn.R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /**
     * Builds a connected-network broadcast of the given type. The network name goes into an
     * "extraInfo" extra only when given, and the tests pass it in quotes.
     */
    private static Intent connectivity(int type, String extraInfo) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        return extraInfo == null ? intent : intent.putExtra("extraInfo", extraInfo);
    }

    @Test
    public void joiningAnUntrustedWifiOffersTheVpnUntilTheServiceIsStopped() {
        // the connectivity state that registering the receiver hands over at once is skipped
        app.sendStickyBroadcast(connectivity(ConnectivityManager.TYPE_WIFI, "\"Home\""));
        // The sticky Home state is delivered when the service registers its receiver. So the
        // assertions below expect only the service's own notification and no Wi-Fi offer yet.
        ServiceController<AppMonitoringService> service =
                Robolectric.buildService(AppMonitoringService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notifications).getNotification(VpnNotifications.NOTIFICATION_ID));
        assertNull(shadowOf(notifications).getNotification(NotificationActionReceiver.NOTIF_AUTOCONNECT_WIFI_ID));

        // A later Wi-Fi change to Cafe is acted on, and the offer names that network in its title.
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI, "\"Cafe\""));
        ShadowLooper.idleMainLooper();
        Notification offer = shadowOf(notifications).getNotification(NotificationActionReceiver.NOTIF_AUTOCONNECT_WIFI_ID);
        assertEquals("Unprotected Wi-Fi: Cafe", shadowOf(offer).getContentTitle().toString());

        // The stop action arrives as a second start command (startId 2). The service stops itself
        // and isRunning turns false, then destroy completes the lifecycle.
        service.withIntent(new Intent(AppMonitoringService.STOP_SERVICE_ACTION)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(AppMonitoringService.Companion.isRunning());
        service.destroy();
    }

    @Test
    public void anAutomaticallyStartedVpnIsDroppedWhenTheWifiGoes() throws Exception {
        connectVpn();
        BrariliaOpenVpnService.defaultAction = VpnUtil.Action.AUTOMATICALLY;
        AppMonitoringService.isTriggeredFromRegisterAction = false;

        // onReceive is called directly rather than through a broadcast; the looper is drained
        // afterwards for any work it posts.
        new WifiConnectionReceiver().onReceive(app, connectivity(ConnectivityManager.TYPE_MOBILE, null));
        ShadowLooper.idleMainLooper();

        // With an automatic start, moving from Wi-Fi to mobile data ends the VPN, back to
        // NOPROCESS. defaultAction is then restored because it is static.
        assertEquals("NOPROCESS", VpnStatus.getLastState());
        BrariliaOpenVpnService.defaultAction = VpnUtil.Action.MANUALLY;
    }

    @Test
    public void aManuallyStartedVpnStaysUpOnMobileData() throws Exception {
        BrariliaOpenVpnService vpn = connectVpn();
        AppMonitoringService.isTriggeredFromRegisterAction = false;

        new WifiConnectionReceiver().onReceive(app, connectivity(ConnectivityManager.TYPE_MOBILE, null));
        ShadowLooper.idleMainLooper();

        // The same switch with the default manual action leaves the connection up. The VPN is
        // ended here because no @After does it in this class.
        assertEquals("CONNECTED", VpnStatus.getLastState());
        vpn.endVpnService();
    }

    /**
     * Registers a localhost profile, starts the VPN service with its UUID under the
     * package-prefixed extra key, and polls every 20 ms for up to ten seconds until VpnStatus
     * reports CONNECTED. A timeout is not reported here; the caller's state assertion exposes it.
     * Finally it hands the service's binder to Robolectric, so later bindService calls for this
     * component reach the running instance.
     */
    private BrariliaOpenVpnService connectVpn() throws Exception {
        VpnProfile profile = new VpnProfile("Auto");
        profile.mServerName = "localhost";
        ProfileManager.getInstance(app).addProfile(profile);
        BrariliaOpenVpnService vpn = Robolectric.buildService(BrariliaOpenVpnService.class,
                new Intent().putExtra(app.getPackageName() + ".profileUUID", profile.getUUIDString())).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 10_000;
        while (!"CONNECTED".equals(VpnStatus.getLastState()) && System.currentTimeMillis() < end) Thread.sleep(20);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrariliaOpenVpnService.class),
                vpn.onBind(new Intent(OpenVPNService.START_SERVICE)));
        return vpn;
    }
}
