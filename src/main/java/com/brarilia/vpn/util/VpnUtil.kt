package com.brarilia.vpn.util

import com.brarilia.vpn.v2.ui.main.fragment.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus

object VpnUtil {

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
}
