package com.brarilia.vpn

/**
 * Told each new VPN state, as a [com.brarilia.wglib.ConnectionStatus] value.
 */
interface VpnStatusListener {
    fun updateStatus(state: String)
}
