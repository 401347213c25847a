package com.brarilia.vpn.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the store page of the app, where the upgrade is bought when in-app billing is not there.
 */
class UpgradeLauncher {

    fun launch(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
