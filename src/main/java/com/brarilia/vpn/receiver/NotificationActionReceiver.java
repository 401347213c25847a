/*
 * Handles taps on the app's notifications. Each intent action selects one branch, which records an
 * analytics event, cancels the notification it came from by its id, and then opens a screen,
 * disconnects the VPN or updates Wi-Fi trust and activation. Intents with no action, or with an
 * action other than the six constants, are ignored. The two Wi-Fi buttons read their SSID from the
 * EXTRA_SSID extra, so the code that builds those intents must set it.
 */
package com.brarilia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import app.modules.vpn.wifi.ActivationHelper;

import com.brarilia.vpn.BrariliaVPNApplication;
import com.brarilia.vpn.core.tracking.EventTracker;
import com.brarilia.vpn.ui.main.Navigator;
import com.brarilia.vpn.wifimanagement.ui.WifiManagementActivity;

import timber.log.Timber;

/**
 * Receiver that handles VPN notification actions.
 */
public final class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * Holds no members; its private constructor makes this field the only instance.
     */
    public static final NotificationActionCompanion Companion = new NotificationActionCompanion();
    public static final String ACTION_AUTOCONNECT_NOTIF_CONTENT = "com.brarilia.vpn.action.ACTION_AUTOCONNECT_NOTIF_CONTENT";
    public static final String ACTION_AUTOCONNECT_NOTIF_POSITIVE_ACTIVATE =
            "com.brarilia.vpn.action.ACTION_AUTOCONNECT_NOTIF_POSITIVE_ACTIVATE";
    public static final String ACTION_AUTOCONNECT_NOTIF_POSITIVE_TRUST =
            "com.brarilia.vpn.action.ACTION_AUTOCONNECT_NOTIF_POSITIVE_TRUST";
    public static final String ACTION_VPN_DISCONNECT =
            "com.brarilia.vpn.action.ACTION_VPN_DISCONNECT";
    /**
     * These ids are passed to clearNotification, and cancel removes a notification only when it
     * was posted under the same id, so they must match the ids the notifications were shown with.
     */
    public static final int NOTIF_AUTOCONNECT_WIFI_ID = 12344;
    public static final int NOTIF_VPN_DISCONNECT_ID = 12355;
    public static final int REQUEST_CODE_VPN_NOT_USED = 100002;

    /**
     * Action triggered when user clicks positive action button in notification informing him that
     * the VPN connection was not used.
     *
     * Clicking it launches the main activity.
     */
    public static final String ACTION_VPN_NOT_USED_POSITIVE =
            "com.brarilia.vpn.action.ACTION_VPN_NOT_USED_POSITIVE";
    public static final String ACTION_VPN_NOT_USED_NEGATIVE =
            "com.brarilia.vpn.action.ACTION_VPN_NOT_USED_NEGATIVE";
    public static final String EXTRA_SSID = "extra_ssid";

    /**
     * Cancelling an id that has no visible notification does nothing, so repeated taps do no harm.
     */
    public final void clearNotification(Context context, int id) {
        Timber.d("clearNotification " + id);
        NotificationManagerCompat.from(context).cancel(id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent may carry no action; returning here also keeps the string switch from throwing
        // a NullPointerException on null.
        if (action == null) {
            return;
        }
        // Every branch ends the method: return and break act the same here because nothing follows
        // the switch, and an unmatched action passes through without effect.
        switch (action) {
            case ACTION_VPN_NOT_USED_NEGATIVE:
                Timber.d("VPN not used - Cancel clicked");
                EventTracker.INSTANCE.trackEvent("Vpn not used", false);
                // The not-used notification is cancelled under REQUEST_CODE_VPN_NOT_USED, so that
                // constant also serves as its notification id.
                clearNotification(context, REQUEST_CODE_VPN_NOT_USED);
                return;
            case ACTION_VPN_NOT_USED_POSITIVE:
                Timber.d("VPN not used - Allow clicked");
                EventTracker.INSTANCE.trackEvent("Vpn not used", true);
                clearNotification(context, REQUEST_CODE_VPN_NOT_USED);
                Intent vpnActivity = Navigator.Companion.getIntent(context);
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no activity
                // task to start into.
                vpnActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(vpnActivity);
                return;
            case ACTION_VPN_DISCONNECT:
                Timber.d("VPN Disconnect clicked");
                // Disconnects first, then starts the same Navigator intent as the not-used
                // positive action.
                BrariliaVPNApplication.Companion.getInstance().disconnectVpn(context);
                Intent disconnectIntent = Navigator.Companion.getIntent(context);
                disconnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(disconnectIntent);
                return;
            case ACTION_AUTOCONNECT_NOTIF_CONTENT:
                clearNotification(context, NOTIF_AUTOCONNECT_WIFI_ID);
                Timber.d("Autoconnect wifi notification - notification clicked");
                EventTracker.INSTANCE.trackEvent("Autoconnec Notification Click", true);
                // Opens WifiManagementActivity, with FLAG_ACTIVITY_NEW_TASK for the same reason as
                // above.
                Intent trustIntent = new Intent(context, WifiManagementActivity.class);
                trustIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(trustIntent);
                break;
            case ACTION_AUTOCONNECT_NOTIF_POSITIVE_TRUST:
                // getStringExtra returns null when the extra is absent, and that value is handed
                // to ActivationHelper as it is.
                String trustSsid = intent.getStringExtra(EXTRA_SSID);
                Timber.d("Autoconnect wifi notification - Trust network clicked " + trustSsid);
                EventTracker.INSTANCE.trackEvent("Trust WiFi", true);
                clearNotification(context, NOTIF_AUTOCONNECT_WIFI_ID);
                // Records the SSID as trusted on a new ActivationHelper, then calls trustNetwork
                // on its Companion, which takes no SSID.
                new ActivationHelper().addTrustedWifi(trustSsid);
                ActivationHelper.Companion.trustNetwork();
                break;

            case ACTION_AUTOCONNECT_NOTIF_POSITIVE_ACTIVATE:
                String activateSsid = intent.getStringExtra(EXTRA_SSID);
                Timber.d("Autoconnect wifi notification - Activate VPN clicked " + activateSsid);
                EventTracker.INSTANCE.trackEvent("Activate VPN", true);
                clearNotification(context, NOTIF_AUTOCONNECT_WIFI_ID);
                // Unlike the trust branch, this one makes only the SSID-based activateVPN call.
                new ActivationHelper().activateVPN(activateSsid);
                break;
        }
    }

    public static final class NotificationActionCompanion {
        private NotificationActionCompanion() {
        }
    }
}
