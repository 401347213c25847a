package com.brarilia.vpn.eventbus

/** A message for the user about an action taken, shown by the main screen. */
class ActionNotificationEvent(val message: String)
