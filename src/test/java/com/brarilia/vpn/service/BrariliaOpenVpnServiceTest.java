/*
 * Runs the VPN service against a localhost profile and checks its outward effects. Once connected,
 * it expects a status broadcast and a notification. Passing the traffic limit must stop the VPN
 * and post a notification. An unknown profile must make the service stop itself, and a
 * username/password profile must raise an auth-failure notification. Revoking must keep the
 * traffic used, and the notification disconnect action must stop the VPN. start keeps the
 * ServiceController in a field so @After can end the VPN. await polls a condition while draining
 * the main looper, because connection progress arrives asynchronously.
 */
package com.brarilia.vpn.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brarilia.vpn.common.TrafficLimitTask;
import com.brarilia.vpn.common.VpnNotifications;
import com.brarilia.vpn.receiver.NotificationActionReceiver;
import com.brarilia.vpn.util.LicenseType;
import com.brarilia.vpn.util.VpnUtil;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrariliaOpenVpnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<BrariliaOpenVpnService> controller;

    @Before
    public void noConnection() {
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @After
    public void stopService() {
        if (controller != null) controller.get().endVpnService();
    }

    private BrariliaOpenVpnService start(VpnProfile profile) {
        ProfileManager.getInstance(app).addProfile(profile);
        Intent intent = new Intent(app, BrariliaOpenVpnService.class)
                .putExtra(app.getPackageName() + ".profileUUID", profile.getUUIDString());
        controller = Robolectric.buildService(BrariliaOpenVpnService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private static VpnProfile profile() {
        VpnProfile profile = new VpnProfile("Frankfurt");
        profile.mServerName = "localhost";
        return profile;
    }

    /**
     * Polls every 20 ms for up to ten seconds, idling the main looper each round so posted
     * callbacks run. It fails if the condition is still false at the end.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private BrariliaOpenVpnService connected() throws InterruptedException {
        BrariliaOpenVpnService service = start(profile());
        await(() -> "CONNECTED".equals(VpnStatus.getLastState()));
        return service;
    }

    @Test
    public void aStartedProfileConnectsBroadcastsItsStatusAndShowsIt() throws Exception {
        connected();

        // Several status broadcasts may be sent while connecting; reduce keeps the last one. get
        // throws if none was sent.
        Intent status = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.brarilia.openvpnwrapper.VPN_STATUS".equals(i.getAction()))
                .reduce((first, last) -> last).get();
        assertEquals("LEVEL_CONNECTED", status.getStringExtra("status"));
        assertEquals("CONNECTED", status.getStringExtra("detailstatus"));
        Notification shown = shadowOf(notifications).getNotification(VpnNotifications.NOTIFICATION_ID);
        // The title starts with the profile name followed by a colon and a space.
        assertTrue(shadowOf(shown).getContentTitle().toString().startsWith("Frankfurt: "));
    }

    @Test
    public void trafficPastTheLimitStopsTheVpnAndKeepsTheTrafficUsed() throws Exception {
        LicenseType license = LicenseType.getInstance(app);
        // A limit of 1000 bytes, with nothing used yet.
        license.putLong(LicenseType.TRAFFIC_LIMIT, 1000L);
        license.putLong(LicenseType.VPN_TRAFFIC_USED, 0L);
        connected();

        // After a first count of 600 in and 600 out, the license is expected to have started its
        // limit thread, which is captured below.
        VpnStatus.updateByteCount(600, 600);
        Thread limitTask = license.limitThread;
        assertNotNull(limitTask);
        // This raises the incoming count by BOUND_TRAFFIC_LIMIT. The stored total asserted below
        // is the sum of these final counts: 600 + BOUND_TRAFFIC_LIMIT + 600.
        VpnStatus.updateByteCount(600 + LicenseType.BOUND_TRAFFIC_LIMIT, 600);
        // Waits up to five seconds for the limit thread to end before polling for the disconnect.
        limitTask.join(5_000);
        await(() -> "NOPROCESS".equals(VpnStatus.getLastState()));

        assertEquals(1200 + LicenseType.BOUND_TRAFFIC_LIMIT, license.getStoredTraffic());
        assertNotNull(shadowOf(notifications).getNotification(TrafficLimitTask.NOTIFICATION_ID));
    }

    @Test
    public void aDeletedProfileStopsTheService() {
        // No profile is registered under this UUID, so the service stops itself on its first start
        // command. controller is still set, so @After ends the VPN.
        Intent intent = new Intent(app, BrariliaOpenVpnService.class)
                .putExtra(app.getPackageName() + ".profileUUID", "no-such-profile");
        controller = Robolectric.buildService(BrariliaOpenVpnService.class, intent).create().startCommand(0, 1);

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void anAuthFailureIsReported() throws Exception {
        VpnProfile profile = profile();
        // Username/password authentication with no credentials set is expected to fail against
        // localhost and raise the auth-failed notification.
        profile.mAuthenticationType = VpnProfile.TYPE_USERPASS;
        start(profile);

        await(() -> shadowOf(notifications).getNotification(VpnUtil.AUTH_FAILED_NOTIFICATION_ID) != null);
    }

    @Test
    public void revokingTheVpnSavesTheTrafficAndStops() throws Exception {
        LicenseType license = LicenseType.getInstance(app);
        license.putLong(LicenseType.VPN_TRAFFIC_USED, 1000L);
        BrariliaOpenVpnService service = connected();
        // 100 in plus 50 out is added to the 1000 stored before, giving 1150 after the revoke.
        VpnStatus.updateByteCount(100, 50);

        service.onRevoke();

        assertEquals(1150L, license.getStoredTraffic());
        assertEquals("NOPROCESS", VpnStatus.getLastState());
    }

    @Test
    public void theDisconnectButtonStopsTheVpnAndOpensTheMainScreen() throws Exception {
        BrariliaOpenVpnService service = connected();
        // Registers the service's binder so the receiver's bindService reaches this instance.
        // Through it, the disconnect action stops the VPN and then the main screen opens.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BrariliaOpenVpnService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));

        app.sendBroadcast(new Intent(NotificationActionReceiver.ACTION_VPN_DISCONNECT).setClass(app, NotificationActionReceiver.class));
        await(() -> "NOPROCESS".equals(VpnStatus.getLastState()));

        assertEquals("com.brarilia.vpn.v2.ui.main.MainActivityNew", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
