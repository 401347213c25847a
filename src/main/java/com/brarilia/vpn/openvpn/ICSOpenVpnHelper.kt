/*
 * Creates the two notification channels the OpenVPN service posts to, both named after the app:
 * the background channel at minimum importance and the new-status channel at low importance.
 */
package com.brarilia.vpn.openvpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.brarilia.vpn.R
import de.blinkt.openvpn.core.OpenVPNService

/**
 * Sets up what the embedded OpenVPN engine needs from its host app: its notification channels.
 */
class ICSOpenVpnHelper {

    fun onCreate(context: Context) {
        // Notification channels exist only from Android 8.0 (API 26), so earlier versions return
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val name = context.getString(R.string.app_name)
        manager.createNotificationChannel(
            NotificationChannel(OpenVPNService.NOTIFICATION_CHANNEL_BG_ID, name, NotificationManager.IMPORTANCE_MIN)
        )
        manager.createNotificationChannel(
            NotificationChannel(OpenVPNService.NOTIFICATION_CHANNEL_NEWSTATUS_ID, name, NotificationManager.IMPORTANCE_LOW)
        )
    }
}
