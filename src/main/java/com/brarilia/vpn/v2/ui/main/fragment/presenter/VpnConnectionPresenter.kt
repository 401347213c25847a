package com.brarilia.vpn.v2.ui.main.fragment.presenter

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

/**
 * What the launcher layout shows for one connection state.
 */
abstract class VpnConnectionPresenter {

    @get:StringRes
    abstract val statusText: Int

    @get:StringRes
    abstract val buttonText: Int

    @get:ColorRes
    abstract val buttonColor: Int
}
