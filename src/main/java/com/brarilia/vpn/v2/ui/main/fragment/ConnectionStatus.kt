package com.brarilia.vpn.v2.ui.main.fragment

/**
 * The connection states the main screen shows.
 */
enum class ConnectionStatus {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
