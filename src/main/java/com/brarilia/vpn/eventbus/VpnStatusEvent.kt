package com.brarilia.vpn.eventbus

/** The VPN's state changed; VpnStatus holds the new one. */
class VpnStatusEvent
