/*
 * Defines four connection lifecycle states as plain string constants.
 */
package com.brarilia.wglib

object ConnectionStatus {
    val CONNECTED = "connected"
    val CONNECTING = "connecting"
    val DISCONNECTING = "disconnecting"
    val DISCONNECTED = "disconnected"
}
