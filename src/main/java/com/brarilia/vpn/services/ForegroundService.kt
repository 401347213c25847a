/*
 * Runs as a sticky foreground service that watches Wi-Fi networks and starts a VPN automatically
 * when the device joins an access point that is not in the stored whitelist. onStartCommand takes
 * the server, device id and authorization from the intent and posts the persistent notification.
 * onCreate loads the FlutterSharedPreferences file, prepares the OpenVPN controller and registers
 * the Wi-Fi callback, which onDestroy unregisters. When a network becomes available, the callback
 * broadcasts its SSID and BSSID locally, then connects with WireGuard or OpenVPN according to the
 * stored protocol. When the network is lost, it broadcasts a disconnect and tears down the VPN
 * only if the callback flagged that VPN as auto-started.
 */
package com.brarilia.vpn.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.MainActivity
import com.brarilia.vpn.R
import com.brarilia.vpn.openvpn.OpenVpnController
import com.brarilia.wglib.WireguardUtil
import com.google.gson.Gson

class ForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "ForegroundServiceChannel"
    }

    private var sharedPreferences: SharedPreferences? = null
    private var vpnController: OpenVpnController? = null
    private var TAG = "ForegroundService"
    var serverName: String? = ""
    var deviceId: String? = ""
    var authorization: String? = ""
    var appInstance: BrariliaVPNApplication = BrariliaVPNApplication.instance
    var wgUtils: WireguardUtil = WireguardUtil(appInstance)
    private var autoConnectEnabledVpn = false

    /**
     * Reads the system's current Wi-Fi connection from WifiManager, not from the Network object
     * passed to the callback.
     */
    private fun getWifiInfo(): WifiInfo {

        val appContext = applicationContext
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifi.connectionInfo

    }

    /**
     * An empty stored value yields null, which isWifiWhitelisted treats as a match for every
     * network.
     */
    private fun getPersistentData(): WifiManagerPersistentData? {
        val data = sharedPreferences?.getString("flutter.wifiPersistentData", "")
        return if (data != "") Gson().fromJson(
            data,
            WifiManagerPersistentData::class.java
        ) else null
    }

    /**
     * LocalBroadcastManager delivers these intents only to receivers registered in this app's
     * process.
     */
    private fun notifyWifiConnected(wifiInfo: WifiInfo) {
        val intent = Intent("wifiConnected")
        intent.putExtra("ssid", wifiInfo.ssid)
        intent.putExtra("bssid", wifiInfo.bssid)
        val instance = LocalBroadcastManager.getInstance(BrariliaVPNApplication.instance)
        instance.sendBroadcast(intent)
    }

    private fun notifyWifiDisconnected() {
        val intent = Intent("wifiDisconnected")
        val instance = LocalBroadcastManager.getInstance(BrariliaVPNApplication.instance)

        instance.sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // Preferences are loaded before the callback is registered, because an immediate
        // onAvailable reads the protocol and whitelist from them.
        sharedPreferences = applicationContext.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )

        // Initialize vpnController
        vpnController = OpenVpnController.getInstance(null, null).apply {
            onStart(null)
        }
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The request is limited to Wi-Fi transport, so changes to mobile data never reach the
        // callbacks.
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        // The same callback object must be passed to unregisterNetworkCallback in onDestroy.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    // Without stored data every network is treated as whitelisted
    private fun isWifiWhitelisted(bssid: String): Boolean {
        val listWifi = getPersistentData() ?: return true
        // Matching uses the BSSID only, so the same SSID on a different access point counts as not
        // whitelisted; detectionEnabled is not consulted.
        if (listWifi.whitelistedWifiList.find { item -> item.bssid == bssid } != null) return true
        return false
    }

    /**
     * Each handler catches and logs its own exceptions so that a failure does not escape the
     * connectivity callback.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            try {
                val wifiInfo = getWifiInfo()
                val vpnprotocol =
                    sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")
                Log.d("vpn protocol", "vpnprotocol " + vpnprotocol)
                notifyWifiConnected(wifiInfo)
                if (!isWifiWhitelisted(wifiInfo.bssid)) {
                    // The flag is set before any connect attempt, so onLost still disconnects even
                    // if the WireGuard branch skipped connecting.
                    autoConnectEnabledVpn = true
                    var protocol =
                        sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")
                    Log.d("Protocol Type", "Protocol Type " + protocol)
                    // Any stored value other than exactly "OpenVPN" selects WireGuard, and a
                    // missing key defaults to OpenVPN.
                    if (vpnprotocol != "OpenVPN") {
                        Log.d(
                            "foreground service",
                            serverName.toString()
                        )
                        if (!serverName.isNullOrEmpty() && !deviceId.isNullOrEmpty()) {
                            wgUtils.wireguardAutoConnect(
                                "https://${serverName}:8443/v1/wg/auth",
                                deviceId!!, authorization,
                                appInstance
                            )
                        }

                    } else {
                        vpnController?.startProfile()
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "onAvailable - $ex")
            }
        }

        override fun onLost(network: Network) {
            val vpnprotocol = sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")
            try {
                notifyWifiDisconnected()
                // Only a VPN flagged as auto-started here is torn down, and the flag is cleared
                // first so a repeated onLost does nothing.
                if (autoConnectEnabledVpn) {
                    autoConnectEnabledVpn = false
                    if (vpnprotocol != "OpenVPN") {
                        wgUtils.wireguardDisconnect()
                    } else {
                        vpnController?.disconnect()
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "onLost - $ex")
            }
        }


    }

    /**
     * Every start call overwrites serverName, deviceId and authorization; a sticky restart
     * delivers a null intent, which sets all three to null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("title")
        val description = intent?.getStringExtra("description")
        serverName = intent?.getStringExtra("server")
        deviceId = intent?.getStringExtra("deviceid")
        authorization = intent?.getStringExtra("authorization")

        createNotificationChannel()

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(description)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(pendingIntent)
            .build()

        // Reusing id 1 means later start commands replace the same notification instead of adding
        // new ones.
        startForeground(1, notification)

        return START_STICKY
    }

    override fun onDestroy() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Creating a channel whose id already exists does not add a duplicate, so calling this on
     * every start command is harmless.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Foreground Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        val manager = getSystemService(NotificationManager::class.java)
        if (manager != null) {
            manager.createNotificationChannel(channel)
        }
    }

}
