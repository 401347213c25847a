/*
 * Supplies the connecting state's status text, button label and button color to the layout as
 * resource ids.
 */
package com.brarilia.vpn.v2.ui.main.fragment.presenter

import com.brarilia.vpn.R

class VpnConnectionPresenterConnecting : VpnConnectionPresenter() {

    override val statusText = R.string.v2_status_connecting

    override val buttonText = R.string.v2_button_connecting

    override val buttonColor = R.color.v2_button_connecting
}
