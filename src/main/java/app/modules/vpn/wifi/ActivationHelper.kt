package app.modules.vpn.wifi

import android.content.ContentValues
import android.content.Intent
import android.net.VpnService
import android.text.TextUtils
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.service.BrariliaOpenVpnService
import com.brarilia.vpn.ui.main.Navigator
import com.brarilia.vpn.util.VpnUtil
import com.brarilia.vpn.wifimanagement.WifiDatabaseProvider
import com.brarilia.vpn.wifimanagement.WifiManagementDbHelper

/**
 * The answers to the autoconnect notification: trust the Wi-Fi, or protect it with the VPN.
 */
class ActivationHelper {

    companion object {
        /** The Wi-Fi is trusted now: a VPN that was started automatically for it is stopped. */
        fun trustNetwork() {
            if (BrariliaOpenVpnService.defaultAction == VpnUtil.Action.AUTOMATICALLY) {
                BrariliaVPNApplication.instance.disconnectVpn(BrariliaVPNApplication.instance)
            }
        }
    }

    /** Adds the SSID to the trusted Wi-Fi list (nothing for no SSID or one already there). */
    fun addTrustedWifi(ssid: String?) {
        if (TextUtils.isEmpty(ssid)) return
        val values = ContentValues()
        values.put(WifiManagementDbHelper.WifiManagementListTable.COLUMN_SSID, ssid)
        BrariliaVPNApplication.getAppContext().contentResolver.insert(WifiDatabaseProvider.getContentUri(), values)
    }

    /**
     * Connects the last used VPN profile, as started automatically for the Wi-Fi [ssid]. Without the
     * user's VPN consent the main screen opens instead, where it can be given.
     */
    fun activateVPN(ssid: String?) {
        val context = BrariliaVPNApplication.getAppContext()
        if (VpnService.prepare(context) != null) {
            context.startActivity(Navigator.getMainIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        BrariliaOpenVpnService.defaultAction = VpnUtil.Action.AUTOMATICALLY
        context.startService(Intent(context, BrariliaOpenVpnService::class.java))
    }
}
