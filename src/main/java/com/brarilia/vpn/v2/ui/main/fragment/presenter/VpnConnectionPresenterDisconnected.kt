/*
 * Supplies the disconnected state's status text, button label and button color to the layout as
 * resource ids.
 */
package com.brarilia.vpn.v2.ui.main.fragment.presenter

import com.brarilia.vpn.R

class VpnConnectionPresenterDisconnected : VpnConnectionPresenter() {

    override val statusText = R.string.v2_status_disconnected

    override val buttonText = R.string.v2_button_disconnected

    override val buttonColor = R.color.v2_button_disconnected
}
