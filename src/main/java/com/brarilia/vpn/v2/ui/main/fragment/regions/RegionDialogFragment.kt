/*
 * Builds a single-choice dialog of host names from the list given to newInstance, with the
 * selected host checked. It posts a RegionChangedEvent on the default EventBus only when the user
 * taps a different host.
 */
package com.brarilia.vpn.v2.ui.main.fragment.regions

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brarilia.vpn.R
import com.brarilia.vpn.v2.repository.vo.Host
import de.greenrobot.event.EventBus

/**
 * Lists the hosts (regions); the chosen one is posted as a [RegionChangedEvent].
 */
class RegionDialogFragment : DialogFragment() {

    class RegionChangedEvent(val host: Host)

    private var hosts: List<Host> = emptyList()
    private var selectedId: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no hosts, the fragment dismisses itself at once.
        if (hosts.isEmpty()) dismissAllowingStateLoss()
        val names = hosts.map { it.name }.toTypedArray()
        // indexOfFirst gives -1 when selectedId is null or not in the list, so no item starts
        // checked. The names keep the hosts' order, so which indexes both lists.
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.v2_region_title)
                .setSingleChoiceItems(names, hosts.indexOfFirst { it.id == selectedId }) { dialog, which ->
                    dialog.dismiss()
                    // Tapping the host that is already selected only closes the dialog.
                    if (hosts[which].id != selectedId) EventBus.getDefault().post(RegionChangedEvent(hosts[which]))
                }
                .create()
    }

    companion object {
        const val TAG = "RegionDialogFragment"

        fun newInstance(hosts: List<Host>, selectedId: String?): RegionDialogFragment {
            val fragment = RegionDialogFragment()
            fragment.hosts = hosts
            fragment.selectedId = selectedId
            return fragment
        }
    }
}
