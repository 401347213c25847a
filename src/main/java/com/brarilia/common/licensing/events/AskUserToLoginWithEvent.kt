package com.brarilia.common.licensing.events

/**
 * Posted when a purchase belongs to another account: the user should log in with that email.
 */
class AskUserToLoginWithEvent(val email: String?)
