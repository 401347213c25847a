/*
 * Robolectric tests that launch MainActivityNew against a local BackendServer, whose address setUp
 * writes into the app's preferences, then check the screen, the preferences, the VPN status and
 * the scheduled alarms. The activity loads data off the main thread, so checks poll through
 * waitFor or idleFor, which alternate idling the main looper with 20 ms sleeps against the wall
 * clock. Robolectric only records the services an app starts, so runEngineService builds
 * OpenVPNService from the recorded start intent and registers its binder for the app's bind.
 * VpnStatus and ProfileManager hold static state, which setUp resets to not connected before every
 * test.
 */
package com.brarilia.vpn.v2;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.brarilia.stubs.server.BackendServer;
import com.brarilia.stubs.server.VpnApi;
import com.brarilia.vpn.R;
import com.brarilia.vpn.receiver.WifiNotificationAlarmReceiver;
import com.brarilia.vpn.ui.iab.BillingVpnActivity;
import com.brarilia.vpn.ui.iab.UpgradeResultsActivity;
import com.brarilia.vpn.util.BrariliaVpnPrefs;
import com.brarilia.vpn.v2.ui.main.MainActivityNew;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The v2 main screen against the stand-in VPN API. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private VpnApi api;
    private ActivityController<MainActivityNew> controller;

    @Before
    public void setUp() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN before
        server = new BackendServer();
        api = VpnApi.register(server);
        // commit() writes synchronously, so the local server's URL with v2/ appended is stored
        // before launch() creates the activity.
        prefs().edit().putString("base_url", server.start() + "v2/").commit();
        // VpnStatus keeps its last state in static fields that outlive a test; without this reset
        // a test could begin in the previous test's CONNECTED state, and the NOPROCESS assertions
        // would have no fixed baseline.
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        ProfileManager.setConnectedVpnProfileDisconnected(app);
    }

    @After
    public void tearDown() {
        // controller is still null in a test that fails before launch(); the lifecycle is walked
        // in order so the activity is destroyed before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void opensWithRegionsTrafficAndUpgradeBanner() {
        MainActivityNew activity = launch();
        assertNotNull(activity.getFragmentInjector());
        // Region names arrive from the server asynchronously, so every check on them polls instead
        // of reading once.
        waitFor(() -> text(R.id.v2ChangeLocation).equals("Germany"));
        assertEquals("Not connected", text(R.id.v2ConnectionStatus));
        waitFor(() -> activity.findViewById(R.id.v2TrialLayoutTop).getVisibility() == View.VISIBLE);
        assertEquals("Go unlimited", text(R.id.topTrialDescription));
        waitFor(() -> text(R.id.v2Traffic).endsWith("used"));
        // Only the used part of the traffic line is fixed for a fresh user, so the limit after
        // "of" is left unchecked.
        assertTrue(text(R.id.v2Traffic).startsWith("0 B of "));
        waitFor(() -> text(R.id.v2DrawerLicense).equals("Free"));
    }

    @Test
    public void connectButtonConnectsAndDisconnects() {
        launch();
        waitFor(() -> text(R.id.v2ChangeLocation).equals("Germany"));
        click(R.id.v2EnableVPN);
        // The click only asks for OpenVPNService; nothing connects until runEngineService creates
        // it.
        runEngineService();
        waitFor(() -> text(R.id.v2ConnectionStatus).equals("Connected"));
        assertEquals("Germany", connectedRegion());
        waitFor(() -> "de1".equals(prefs().getString("last_connected_host_id", null)));
        assertEquals("Disconnect", text(R.id.v2EnableVPN));
        waitFor(() -> BrariliaVpnPrefs.INSTANCE.getLastVpnUsage(app) > 0);

        click(R.id.v2EnableVPN);
        waitFor(() -> text(R.id.v2ConnectionStatus).equals("Not connected"));
        assertEquals(null, connectedRegion());
        assertEquals("NOPROCESS", VpnStatus.getLastState());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null); // the VPN-not-used reminder, three days on
        assertEquals(WifiNotificationAlarmReceiver.ACTION_NOTIF_ALARM_VPN_NOT_USED,
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        // The bound is two days rather than three, which leaves slack: a reminder at now plus
        // three days passes, while one due within two days fails.
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2));
    }

    @Test
    public void regionChangeStoresHostAndReconnects() {
        launch();
        waitFor(() -> text(R.id.v2ChangeLocation).equals("Germany"));
        click(R.id.v2EnableVPN);
        runEngineService();
        waitFor(() -> text(R.id.v2ConnectionStatus).equals("Connected"));

        click(R.id.v2ChangeLocation);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // The listener can be called from whichever thread reports a state, so a copy-on-write
        // list lets it append while the test thread later reads it.
        java.util.List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        VpnStatus.StateListener engine = (state, message, resId, level) -> states.add(state);
        VpnStatus.addStateListener(engine);
        // Position 1 is the second entry, Netherlands, as the next wait confirms.
        dialog.getListView().performItemClick(null, 1, 1);

        waitFor(() -> text(R.id.v2ChangeLocation).equals("Netherlands"));
        runEngineService();
        waitFor(() -> "Netherlands".equals(connectedRegion()) && text(R.id.v2ConnectionStatus).equals("Connected"));
        idleFor(1500); // past the reconnect delay: one pick connects once
        VpnStatus.removeStateListener(engine);
        // The first CONNECTED is the state current when the listener is added; then the old tunnel
        // goes down (EXITING, NOPROCESS) and exactly one new one comes up (RESOLVE, CONNECTED). A
        // second reconnect would add another RESOLVE.
        assertEquals(java.util.Arrays.asList("CONNECTED", "EXITING", "NOPROCESS", "RESOLVE", "CONNECTED"), states);
        // Drains every service start still recorded; only the start consumed by runEngineService
        // may carry the profile UUID extra, so any other one means the engine was started twice.
        for (Intent again; (again = shadowOf(app).getNextStartedService()) != null; ) {
            assertTrue("engine started again", !again.hasExtra(app.getPackageName() + ".profileUUID"));
        }
        // One pick is counted once and stores the picked host's address.
        assertEquals(1, prefs().getInt("region_change_count", 0));
        assertEquals("127.0.0.3", prefs().getString("selected_host_address", null));
        waitFor(() -> "nl1".equals(prefs().getString("last_connected_host_id", null)));
    }

    @Test
    public void upgradeBannerSellsThroughBillingAndShowsTheRefusal() {
        // Registers the Play Store package with the shadow package manager; with it present, the
        // banner click opens BillingVpnActivity, as asserted below.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        MainActivityNew activity = launch();
        waitFor(() -> activity.findViewById(R.id.v2TrialLayoutTop).getVisibility() == View.VISIBLE);
        click(R.id.v2TrialBannerTop);
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingVpnActivity.class.getName(), upgrade.getComponent().getClassName());

        BillingVpnActivity billing = Robolectric.buildActivity(BillingVpnActivity.class, upgrade).setup().get();
        Button buy = billing.findViewById(R.id.billingBuy);
        assertEquals("Buy", buy.getText().toString());
        // Buy becomes enabled only after billing setup finishes, so it is polled.
        waitFor(buy::isEnabled);
        // The billing helper answers every purchase with billing unavailable, so the click opens
        // UpgradeResultsActivity with the refusal and finishes the billing screen.
        buy.performClick();
        Intent result = shadowOf(billing).getNextStartedActivity();
        assertEquals(UpgradeResultsActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(billing.isFinishing());

        UpgradeResultsActivity screen = Robolectric.buildActivity(UpgradeResultsActivity.class, result).setup().get();
        assertEquals("Sorry", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertTrue(screen.descView.getText().toString().startsWith("Billing unavailable"));
    }

    @Test
    public void drawerIconOpensDrawer() {
        MainActivityNew activity = launch();
        click(R.id.v2ImageDrawer);
        View decor = activity.getWindow().getDecorView();
        // DrawerLayout moves its slide forward only when it is drawn, so each 16 ms of looper time
        // is followed by a draw into this bitmap-backed canvas; 40 frames cover 640 ms.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 40; frame++) { // frames of the drawer's slide
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            decor.draw(canvas);
        }
        assertTrue(((DrawerLayout) activity.findViewById(R.id.v2DrawerLayout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void emptyHostListConnectsNothing() {
        // With no hosts, the first load finds nothing to select; idleFor gives that load time to
        // finish before the click, which then leaves the label, the status and the engine state
        // untouched.
        api.hosts.clear();
        launch();
        idleFor(1500);
        click(R.id.v2EnableVPN);
        idleFor(500);
        assertEquals("Select location", text(R.id.v2ChangeLocation));
        assertEquals("Not connected", text(R.id.v2ConnectionStatus));
        assertEquals("NOPROCESS", VpnStatus.getLastState());
    }

    @Test
    public void cachedHostsShowWhenTheApiIsDown() {
        launch();
        waitFor(() -> text(R.id.v2ChangeLocation).equals("Germany"));
        // With the first activity destroyed and the server stopped, the second launch can only
        // show Germany from what the first launch kept.
        controller.pause().stop().destroy();
        server.stop();
        launch();
        waitFor(() -> text(R.id.v2ChangeLocation).equals("Germany"));
    }

    private MainActivityNew launch() {
        // setup() runs create, start and resume and makes the activity visible; the controller is
        // kept so that tearDown, text() and click() act on the latest activity.
        controller = Robolectric.buildActivity(MainActivityNew.class).setup();
        return controller.get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("BrariliaVPNAppPreferences", android.content.Context.MODE_PRIVATE);
    }

    /** Does the system's part: runs the engine service the app started and hands out its binder. */
    private void runEngineService() {
        Intent started = null;
        // Polls for up to 10 s, idling the main looper each round, because the app may send the
        // start intent only after work on other threads.
        long end = System.currentTimeMillis() + 10_000;
        while (started == null && System.currentTimeMillis() < end) {
            idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null && !started.hasExtra(app.getPackageName() + ".profileUUID")) started = null; // a bind, not a start
            if (started == null) sleep();
        }
        assertNotNull("engine service started", started);
        // onCreate and onStartCommand run with the recorded intent, so the service sees the
        // profile the app chose.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, started).create().startCommand(0, 1).get();
        // From here on, a bindService for OpenVPNService connects to this service's binder,
        // obtained with the START_SERVICE action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE)));
    }

    private static String connectedRegion() {
        VpnProfile profile = ProfileManager.getConnectedVpnProfile();
        return profile == null ? null : profile.mName;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Work the click posts to the main looper runs at once through idle(); anything started on
        // other threads still needs waitFor.
        controller.get().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Measures real time, not looper time, so background threads get it too; 1500 ms gives
        // about 75 rounds of idle plus a 20 ms sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so work posted by the latest step is seen;
        // after 10 s without success the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            sleep();
        }
        throw new AssertionError("condition not met in time");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
