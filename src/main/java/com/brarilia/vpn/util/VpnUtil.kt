package com.brarilia.vpn.util

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.brarilia.vpn.R
import com.brarilia.vpn.common.VpnNotifications
import com.brarilia.vpn.service.BrariliaOpenVpnService
import com.brarilia.vpn.ui.main.Navigator
import com.brarilia.vpn.v2.ui.main.fragment.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus

object VpnUtil {

    const val AUTH_FAILED_NOTIFICATION_ID = 1003

    /** How a connection was started. */
    enum class Action {
        MANUALLY,
        AUTOMATICALLY
    }

    /** The engine's state as the screen shows it. */
    fun getAppStatus(): ConnectionStatus = toConnectionStatus(VpnStatus.getLastState())

    /** Maps an engine state ("CONNECTED", "NOPROCESS", …) to a screen state. */
    fun toConnectionStatus(state: String): ConnectionStatus = when (state) {
        "CONNECTED" -> ConnectionStatus.CONNECTED
        "NOPROCESS", "EXITING", "DISCONNECTED", "AUTH_FAILED", "USER_VPN_PERMISSION_CANCELLED" -> ConnectionStatus.DISCONNECTED
        else -> ConnectionStatus.CONNECTING
    }

    /**
     * The VPN server refused the profile's credentials: the engine gives up the connection, and the user
     * is told so by a notification that opens the main screen.
     */
    fun handleAuthFailure(context: Context, service: BrariliaOpenVpnService) {
        val contentIntent = PendingIntent.getActivity(context, 0, Navigator.getMainIntent(context), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, VpnNotifications.getChannelId(context))
            .setSmallIcon(R.drawable.ic_stat_vpn_offline)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.vpn_auth_failed))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(AUTH_FAILED_NOTIFICATION_ID, notification)
    }
}
