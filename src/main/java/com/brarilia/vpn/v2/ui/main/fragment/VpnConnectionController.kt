/*
 * Handles two actions of VpnConnectionFragment, always reading its current hosts, selection and
 * status. A connect with no selected host fetches hosts instead. Otherwise it asks the system for
 * VPN permission, then starts the engine and writes the returned profile uuid back to the selected
 * host.
 */
package com.brarilia.vpn.v2.ui.main.fragment

import android.net.VpnService
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.core.connection.VpnInitializer
import com.brarilia.vpn.v2.ui.main.fragment.regions.RegionDialogFragment
import timber.log.Timber

/**
 * The connect button and the region picker of VpnConnectionFragment.
 */
class VpnConnectionController {

    /**
     * With no hosts yet, a fetch runs instead of the dialog, and the user must tap again once
     * hosts arrive.
     */
    fun changeLocation(fragment: VpnConnectionFragment) {
        val hosts = fragment.host()
        if (hosts.isNullOrEmpty()) {
            fragment.fetchHosts()
            return
        }
        // The selected host's id, or null when nothing is selected, goes to the dialog together
        // with the list.
        RegionDialogFragment.newInstance(hosts, fragment.selectedHost()?.host?.id)
                .show(fragment.childFragmentManager, RegionDialogFragment.TAG)
    }

    fun onConnectClicked(fragment: VpnConnectionFragment) {
        // A tap while connecting also disconnects, so the same button cancels a pending attempt.
        when (fragment.connectionStatus()) {
            ConnectionStatus.CONNECTED, ConnectionStatus.CONNECTING ->
                BrariliaVPNApplication.instance().disconnectVpn(fragment.requireContext())
            else -> connect(fragment)
        }
    }

    fun connect(fragment: VpnConnectionFragment) {
        val selected = fragment.selectedHost()
        if (selected == null) {
            Timber.w("connect: no host to connect to")
            fragment.fetchHosts()
            return
        }
        val activity = fragment.requireActivity()
        // prepare() returns null once the user has allowed this app as VPN, and an Intent to ask
        // otherwise.
        val permission = VpnService.prepare(activity)
        if (permission != null) {
            // The system asks the user first; the next tap connects.
            fragment.startActivityForResult(permission, REQUEST_VPN_PERMISSION)
            return
        }
        val profile = VpnInitializer.connect(activity, selected.host)
        // Storing a changed uuid keeps the host pointing at the profile the engine now uses.
        if (selected.host.uuid != profile.uuidString) {
            fragment.updateSelectedHostUuid(selected.host.copy(uuid = profile.uuidString))
        }
    }

    companion object {
        /**
         * Request code the fragment must match in its activity result to know the permission
         * answer.
         */
        const val REQUEST_VPN_PERMISSION = 70
    }
}
