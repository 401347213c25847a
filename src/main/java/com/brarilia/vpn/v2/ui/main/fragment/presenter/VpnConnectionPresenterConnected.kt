/*
 * Supplies the connected state's status text, button label and button color to the layout as
 * resource ids.
 */
package com.brarilia.vpn.v2.ui.main.fragment.presenter

import com.brarilia.vpn.R

class VpnConnectionPresenterConnected : VpnConnectionPresenter() {

    override val statusText = R.string.v2_status_connected

    override val buttonText = R.string.v2_button_connected

    override val buttonColor = R.color.v2_button_connected
}
