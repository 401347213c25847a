package com.brarilia.vpn.eventbus

/** The user has logged in; the stored user is the new one. */
class LoginSuccess
