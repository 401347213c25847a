/*
 * Decides for each Wi-Fi network whether to raise or withdraw the autoconnect notification.
 * handleSsid asks isTrusted, which looks the SSID up in the trusted-network table through the
 * content provider. A match cancels the notification. Any other SSID replaces it, because both
 * paths use the same notification id. Each of its three taps is a broadcast to
 * NotificationActionReceiver that carries the SSID, built by action.
 */
package com.brarilia.vpn.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.R
import com.brarilia.vpn.common.VpnNotifications
import com.brarilia.vpn.receiver.NotificationActionReceiver
import com.brarilia.vpn.wifimanagement.WifiDatabaseProvider
import com.brarilia.vpn.wifimanagement.WifiManagementDbHelper

/**
 * What happens when the device joins a Wi-Fi: a network the user does not trust gets the autoconnect
 * notification, which offers to activate the VPN or to trust the network.
 */
class SsidHelper {

    companion object {
        /** The SSID of the Wi-Fi the device is on, without quotes ("<unknown ssid>" when it is not known). */
        @JvmStatic
        fun getCurrentSsid(): String {
            val wifiManager = BrariliaVPNApplication.getAppContext().applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Android wraps a readable SSID in double quotes, so every quote is removed. A null
            // connection info or null SSID gives the unknown-ssid text.
            return wifiManager.connectionInfo?.ssid?.replace("\"", "") ?: "<unknown ssid>"
        }

        fun isTrusted(context: Context, ssid: String): Boolean {
            // The SSID is passed as a selection argument, so quotes in it are not read as SQL.
            // `use` closes the cursor even on the early return.
            context.contentResolver.query(WifiDatabaseProvider.getContentUri(), null,
                "${WifiManagementDbHelper.WifiManagementListTable.COLUMN_SSID} = ?", arrayOf(ssid), null).use {
                // A null cursor counts as not trusted.
                return it != null && it.count > 0
            }
        }
    }

    fun handleSsid(context: Context, ssid: String) {
        if (isTrusted(context, ssid)) {
            NotificationManagerCompat.from(context).cancel(NotificationActionReceiver.NOTIF_AUTOCONNECT_WIFI_ID)
            return
        }
        val builder = NotificationCompat.Builder(context, VpnNotifications.getChannelId(context))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.notification_autoconnect_title, ssid))
            .setContentText(context.getString(R.string.notification_autoconnect_content))
            .setContentIntent(action(context, NotificationActionReceiver.ACTION_AUTOCONNECT_NOTIF_CONTENT, ssid))
            .addAction(R.drawable.ic_notification_activate, context.getString(R.string.notification_autoconnect_activate),
                action(context, NotificationActionReceiver.ACTION_AUTOCONNECT_NOTIF_POSITIVE_ACTIVATE, ssid))
            .addAction(R.drawable.ic_notification, context.getString(R.string.notification_autoconnect_trust),
                action(context, NotificationActionReceiver.ACTION_AUTOCONNECT_NOTIF_POSITIVE_TRUST, ssid))
            .setAutoCancel(true)
        NotificationManagerCompat.from(context).notify(NotificationActionReceiver.NOTIF_AUTOCONNECT_WIFI_ID, builder.build())
    }

    private fun action(context: Context, action: String, ssid: String): PendingIntent {
        val intent = Intent(action).setClass(context, NotificationActionReceiver::class.java)
            .putExtra(NotificationActionReceiver.EXTRA_SSID, ssid)
        // The request code is the action's hash, so the three actions get separate PendingIntents.
        // FLAG_UPDATE_CURRENT puts the newest SSID into an existing one when a later network is
        // reported.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
