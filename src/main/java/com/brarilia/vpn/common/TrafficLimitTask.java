/*
 * run() shares state with LicenseType through its public fields: it polls limitBoundExceeded,
 * folds sessionTraffic into the stored traffic, and clears limitThread once the VPN is stopped. It
 * blocks for up to GRACE_PERIOD_MILLIS, so it belongs off the main thread, and it posts the final
 * stop back to the main looper.
 */
package com.brarilia.vpn.common;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brarilia.vpn.R;
import com.brarilia.vpn.service.BrariliaOpenVpnService;
import com.brarilia.vpn.ui.main.Navigator;
import com.brarilia.vpn.util.LicenseType;

import timber.log.Timber;

/**
 * Runs once the licence's traffic limit is reached: tells the user, lets the connection run for a short
 * grace period (cut short when the traffic passes the tolerated bound), then saves the traffic used and
 * stops the VPN.
 */
public class TrafficLimitTask implements Runnable {
    /**
     * This differs from VpnNotifications.NOTIFICATION_ID (1001), so the limit message does not
     * replace the status notification.
     */
    public static final int NOTIFICATION_ID = 1002;
    public static final long GRACE_PERIOD_MILLIS = 10_000L;
    /**
     * Polling every 100 ms across the 10 000 ms grace period gives at most about 100 checks before
     * the stop.
     */
    public static final long CHECK_INTERVAL_MILLIS = 100L;

    private final LicenseType licenseType;
    private final BrariliaOpenVpnService service;
    private final Context context;

    public TrafficLimitTask(LicenseType licenseType, BrariliaOpenVpnService service, Context context) {
        this.licenseType = licenseType;
        this.service = service;
        this.context = context;
    }

    @Override
    public void run() {
        Timber.i("traffic limit reached");
        // Tapping the notification opens the main screen. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android releases.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, Navigator.Companion.getMainIntent(context),
                PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(context, VpnNotifications.getChannelId(context))
                        .setSmallIcon(R.drawable.ic_stat_vpn_offline)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.traffic_limit_bound_message))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build());

        // A wall-clock deadline: a task started at t stops waiting at t + 10 000 ms unless
        // limitBoundExceeded turns true first.
        long end = System.currentTimeMillis() + GRACE_PERIOD_MILLIS;
        try {
            // limitBoundExceeded is re-read from LicenseType on every pass, so a change made by
            // another thread ends the wait at the next check.
            while (!licenseType.limitBoundExceeded && System.currentTimeMillis() < end) {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the task then skips the rest of the grace period
            // and goes straight to saving and stopping.
            Thread.currentThread().interrupt();
        }

        // Adds this session to the stored total, e.g. 900 MB stored plus 120 MB in the session
        // stores 1 020 MB. sessionTraffic is then zeroed so the same bytes are not added twice.
        licenseType.putLong(LicenseType.VPN_TRAFFIC_USED, licenseType.getStoredTraffic() + licenseType.sessionTraffic);
        licenseType.sessionTraffic = 0L;
        // The stop runs on the main thread, only after the traffic has been saved. limitThread is
        // cleared there, after stopVpn has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            service.stopVpn();
            licenseType.limitThread = null;
        });
    }
}
