package com.brarilia.vpn.cma

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Tells whether a country code is the device's country: the SIM's, else the mobile network's, else
 * the locale's.
 */
class CountryCodeChecker(private val context: Context) {

    fun isEqual(countryCode: String): Boolean =
        countryCode.isNotBlank() && countryCode.trim().equals(deviceCountryCode(), ignoreCase = true)

    private fun deviceCountryCode(): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return telephony?.simCountryIso?.takeIf { it.isNotBlank() }
            ?: telephony?.networkCountryIso?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country
    }
}
