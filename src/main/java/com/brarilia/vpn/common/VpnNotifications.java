package com.brarilia.vpn.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.brarilia.vpn.R;

import de.blinkt.openvpn.VpnProfile;

/**
 * The VPN's status notification and its channel.
 */
public final class VpnNotifications {
    public static final int NOTIFICATION_ID = 1001;
    public static final String CHANNEL_ID = "vpn_status";

    private VpnNotifications() {
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Creates the channel (once; later calls change nothing) and returns its id. */
    public static String getChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_vpn), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager(context).createNotificationChannel(channel);
        }
        return CHANNEL_ID;
    }

    /**
     * The status notification: the title (the profile's name in front when there is one), the sub title,
     * when the state began (0 for none), the intent it opens and its icon. {@code notificationOnly} and
     * {@code alwaysVisible} make it silent and ongoing; {@code persistent} keeps it from being swiped away.
     */
    public static Notification createNotification(String title, String subTitle, boolean notificationOnly,
                                                  long when, PendingIntent contentIntent, VpnProfile profile,
                                                  int icon, Context context, boolean persistent, Boolean alwaysVisible) {
        String contentTitle = profile != null && !TextUtils.isEmpty(profile.getName())
                ? profile.getName() + ": " + title : title;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context))
                .setSmallIcon(icon)
                .setContentTitle(contentTitle)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(notificationOnly)
                .setOngoing(persistent || Boolean.TRUE.equals(alwaysVisible));
        if (!TextUtils.isEmpty(subTitle)) {
            builder.setContentText(subTitle);
        }
        if (when != 0) {
            builder.setWhen(when).setShowWhen(true).setUsesChronometer(true);
        } else {
            builder.setShowWhen(false);
        }
        return builder.build();
    }
}
