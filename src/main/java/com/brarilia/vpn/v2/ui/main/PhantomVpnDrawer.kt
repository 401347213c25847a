package com.brarilia.vpn.v2.ui.main

import com.brarilia.vpn.v2.repository.vo.License

/**
 * The host of the main screen's drawer.
 */
interface PhantomVpnDrawer {

    fun onDrawerIconClick()

    fun updateLicense(license: License)
}
