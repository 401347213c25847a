package com.brarilia.vpn.eventbus

/** Asks the main screen to log in with the stored referrer token. */
class AutoLoginEvent
