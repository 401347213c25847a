package com.brarilia.vpn.v2.repository

/**
 * Handed to the launcher layout's binding.
 */
object LicenseRequestFactory {

    fun get(): LicenseRequestFactory = this
}
