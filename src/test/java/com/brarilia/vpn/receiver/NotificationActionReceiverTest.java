/*
 * Sends each notification action to the receiver as an explicit broadcast and checks its effect:
 * which notification is cancelled, which activity or service is started, and what is written to
 * the trusted Wi-Fi provider. click attaches the SSID extra (null for the VPN-not-used actions)
 * and drains the main looper. post first places a placeholder notification under a given id, so a
 * test can see it removed.
 */
package com.brarilia.vpn.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.brarilia.vpn.service.BrariliaOpenVpnService;
import com.brarilia.vpn.util.VpnUtil;
import com.brarilia.vpn.wifimanagement.WifiDatabaseProvider;
import com.brarilia.vpn.wifimanagement.ui.WifiManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void click(String action, String ssid) {
        app.sendBroadcast(new Intent(action).setClass(app, NotificationActionReceiver.class)
                .putExtra(NotificationActionReceiver.EXTRA_SSID, ssid));
        ShadowLooper.idleMainLooper();
    }

    private void post(int id) {
        // The channel and icon only make the notification buildable; the tests look it up by id
        // alone.
        notifications.notify(id, new Notification.Builder(app, "test").setSmallIcon(android.R.drawable.ic_media_pause).build());
    }

    @Test
    public void cancellingTheVpnNotUsedPromptRemovesIt() {
        post(NotificationActionReceiver.REQUEST_CODE_VPN_NOT_USED);
        click(NotificationActionReceiver.ACTION_VPN_NOT_USED_NEGATIVE, null);
        assertNull(shadowOf(notifications).getNotification(NotificationActionReceiver.REQUEST_CODE_VPN_NOT_USED));
        // The negative action only dismisses the prompt; no activity is launched.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void allowingTheVpnNotUsedPromptOpensTheMainScreen() {
        // No notification is posted first, so only the launch of the main screen is checked.
        click(NotificationActionReceiver.ACTION_VPN_NOT_USED_POSITIVE, null);
        assertEquals("com.brarilia.vpn.v2.ui.main.MainActivityNew", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trustingTheWifiAddsItToTheTrustedList() {
        post(NotificationActionReceiver.NOTIF_AUTOCONNECT_WIFI_ID);
        click(NotificationActionReceiver.ACTION_AUTOCONNECT_NOTIF_POSITIVE_TRUST, "Cafe");
        assertNull(shadowOf(notifications).getNotification(NotificationActionReceiver.NOTIF_AUTOCONNECT_WIFI_ID));
        // The trusted SSID is written to the Wi-Fi provider, and its first row is expected to hold
        // the name just trusted.
        try (Cursor trusted = app.getContentResolver().query(WifiDatabaseProvider.Companion.getContentUri(), null, null, null, null)) {
            trusted.moveToFirst();
            assertEquals("Cafe", trusted.getString(trusted.getColumnIndexOrThrow("ssid")));
        }
    }

    @Test
    public void activatingStartsTheVpnAutomatically() {
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // the receiver can start the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        click(NotificationActionReceiver.ACTION_AUTOCONNECT_NOTIF_POSITIVE_ACTIVATE, "Cafe");
        assertEquals(BrariliaOpenVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(VpnUtil.Action.AUTOMATICALLY, BrariliaOpenVpnService.defaultAction);
        // defaultAction is static and outlives this test, so it is set back to MANUALLY after the
        // check.
        BrariliaOpenVpnService.defaultAction = VpnUtil.Action.MANUALLY;
    }

    @Test
    public void theAutoconnectNotificationOpensTheWifiList() {
        click(NotificationActionReceiver.ACTION_AUTOCONNECT_NOTIF_CONTENT, "Cafe");
        assertEquals(WifiManagementActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
