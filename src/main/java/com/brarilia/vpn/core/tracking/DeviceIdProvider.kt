package com.brarilia.vpn.core.tracking

import android.content.Context
import android.provider.Settings

object DeviceIdProvider {

    /** The device's id as the VPN API knows it. */
    fun getDeviceId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
