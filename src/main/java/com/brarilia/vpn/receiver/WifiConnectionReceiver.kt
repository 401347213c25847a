/*
 * Reacts to network-change broadcasts to drive VPN behavior on Wi-Fi. It first disconnects an
 * automatically started VPN when Wi-Fi has no joined network. It then skips one broadcast if
 * AppMonitoringService has flagged a register action, clearing that flag. For a connected Wi-Fi
 * network it resolves the SSID and hands it to SsidHelper.handleSsid. For other non-VPN network
 * types it drops automatic connections and clears the auto-connect notification.
 */
package com.brarilia.vpn.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils

import com.brarilia.vpn.util.PurchaseSupport
import com.brarilia.vpn.util.SsidHelper

import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.service.AppMonitoringService
import com.brarilia.vpn.service.BrariliaOpenVpnService
import com.brarilia.vpn.util.VpnUtil
import com.brarilia.vpn.v2.ui.main.fragment.ConnectionStatus

import timber.log.Timber

class WifiConnectionReceiver : BroadcastReceiver() {

	private val networkInfoKey = "networkInfo"
	private val extraInfoKey = "extraInfo"

	override fun onReceive(context: Context, intent: Intent) {
		Timber.d("onReceive")
		val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

		val isWifiNetworkAvailable =
				if (wifiManager.isWifiEnabled) {
					val info = wifiManager.connectionInfo
					info.networkId != -1
				} else {
					false
				}
		// A networkId of -1 means Wi-Fi is not joined to a network. This check runs before the
		// register-action skip below, so it applies to every broadcast; as below, only connections
		// started automatically are dropped.
		if (!isWifiNetworkAvailable && VpnUtil.getAppStatus() == ConnectionStatus.CONNECTED
				&& BrariliaOpenVpnService.defaultAction == VpnUtil.Action.AUTOMATICALLY) {
			BrariliaVPNApplication.instance.disconnectVpn(context)
		}
		// The flag is reset here, so only the first broadcast after it is set is skipped, and
		// later broadcasts are handled normally.
		if (AppMonitoringService.isTriggeredFromRegisterAction) {
			Timber.d("AppMonitoringService.TRIGGERED_FROM_REGISTER_ACTION, skip wifi changes")
			AppMonitoringService.isTriggeredFromRegisterAction = false
			return
		}

		if (intent.extras != null && intent.extras!!.containsKey(networkInfoKey)) {
			val networkInfo = intent.extras!![networkInfoKey] as NetworkInfo?
			if (networkInfo!!.type == ConnectivityManager.TYPE_WIFI) {
				if (networkInfo.isConnected) {
					val bundle = intent.extras
					var ssid: String
					// The SSID is tried from three sources in turn: the bundle's extraInfo extra,
					// then NetworkInfo.extraInfo, then SsidHelper.getCurrentSsid on Android O and
					// later.
					if (bundle!!.containsKey(extraInfoKey)) {
						ssid = bundle[extraInfoKey] as String
						// Removes every double quote, so a quoted SSID such as "Home" is passed on
						// as Home.
						ssid = ssid.replace("\"", "")
						// "<unknown ssid>" is the value Android reports when the SSID can't be
						// read, so it is not passed on.
						if (!TextUtils.isEmpty(ssid) && ssid != "<unknown ssid>") {
							SsidHelper().handleSsid(context, ssid)
						}
					} else if (!TextUtils.isEmpty(networkInfo.extraInfo) && networkInfo.extraInfo != "(none)") {
						ssid = networkInfo.extraInfo.replace("\"", "")
						SsidHelper().handleSsid(context, ssid)
					} else {
						// Below Android O no SSID is resolved on this path, and handleSsid is not
						// called.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							ssid = SsidHelper.getCurrentSsid()
							if (!TextUtils.isEmpty(ssid) && ssid != "<unknown ssid>") {
								SsidHelper().handleSsid(context, ssid)
							}
						}
					}
				}
			} else if (networkInfo.type != ConnectivityManager.TYPE_VPN) {
				Timber.d("no network connection")

				if (BrariliaOpenVpnService.defaultAction == VpnUtil.Action.AUTOMATICALLY) {
					Timber.d("no network connection and was connected AUTOMATICALLY -> DisconnectFromVpn")
					BrariliaVPNApplication.instance.disconnectVpn(context)
				}
				Timber.d("Auto connect is not possible, clear notification")
				PurchaseSupport.clearNotification(context, NotificationActionReceiver.NOTIF_AUTOCONNECT_WIFI_ID)
			}

		}
	}

}
