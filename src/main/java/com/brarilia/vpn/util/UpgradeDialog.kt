package com.brarilia.vpn.util

import android.app.Activity
import android.app.AlertDialog
import com.brarilia.vpn.R

/**
 * Tells the user that the upgrade cannot be bought in the app on this device.
 */
class UpgradeDialog {

    fun show(activity: Activity): AlertDialog =
            AlertDialog.Builder(activity)
                    .setTitle(R.string.iab_upgrade)
                    .setMessage(R.string.upgrade_not_available)
                    .setPositiveButton(R.string.OK) { dialog, _ -> dialog.dismiss() }
                    .show()
}
