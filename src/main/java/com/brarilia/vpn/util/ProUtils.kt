package com.brarilia.vpn.util

import android.content.Context

/**
 * Whether the user is a Pro user (holds an unexpired licence) and has a complete account, as read
 * by the last [initialize].
 */
object ProUtils {

    var isPro: Boolean = false
        private set

    private var account: Boolean = false

    fun initialize(context: Context) {
        isPro = LicenseType.get(context).hasLicense()
        account = AccountUtils.isAccountComplete(context)
    }

    fun hasAccount(): Boolean = account
}
