/*
 * Bridges a Flutter UI to native VPN and device functions. The activity registers method channels
 * for connecting, disconnecting and querying OpenVPN or WireGuard tunnels, for device data,
 * country checks, captcha, permissions and a foreground service, plus event channels that push VPN
 * and Wi-Fi state strings back to Dart. A connect call saves its JSON config and keeps it in
 * jsonBody; later disconnect calls and the WireGuard consent result read it to pick the protocol
 * and credentials. VPN states reach Dart through onStateChanged, fed by updateStatus, by an
 * "updateVpnStatus" local broadcast registered between onStart and onStop, and by syncVPNStatus.
 * Wi-Fi states follow the same path through onWifiStateChanged, but only while the foreground
 * service is started.
 */
package com.brarilia.vpn

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.oauth2.utils.DeviceInfo
import com.brarilia.vpn.captcha.Captcha
import com.brarilia.vpn.cma.CountryCodeChecker
import com.brarilia.vpn.openvpn.ICSOpenVpnHelper
import com.brarilia.vpn.openvpn.OpenVpnController
import com.brarilia.vpn.services.ForegroundService
import com.brarilia.wglib.ConnectionStatus
import com.brarilia.wglib.WireguardConnectionHandler
import com.brarilia.wglib.WireguardUtil
import com.wireguard.android.backend.Tunnel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.BufferedReader
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements VpnStatusListener so the OpenVPN controller, which is given this activity in
 * onCreate, can report states through updateStatus.
 */
class MainActivity : FlutterActivity(), VpnStatusListener {
    private val TAG = MainActivity::class.java.simpleName
    /**
     * Opens the file that the Flutter shared_preferences plugin writes, where keys carry a
     * "flutter." prefix; syncVPNStatus reads the chosen protocol from it.
     */
    var sharedPreferences: SharedPreferences? = BrariliaVPNApplication.instance.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Channel to call Dart source */
    lateinit var callDart: MethodChannel

    private var applicationInstance = BrariliaVPNApplication.instance

    private lateinit var vpnController: OpenVpnController

    private var wgUtils = WireguardUtil(applicationInstance)

    /**
     * Parsed config from the last "connect" call or from readVpnConfig. While it is null,
     * "disconnect" stops both protocols, and the WireGuard consent branch of onActivityResult
     * throws on its !! access.
     */
    private var jsonBody: JSONObject? = null
    /**
     * Dart result of a "permission" call, held until the permission check finishes.
     * sendChannelResult answers it once and clears it, so an answer with no pending call does
     * nothing.
     */
    private var pendingChannelResult: MethodChannel.Result? = null

    /** Flutter side Started network handler */
    private val onNotice = object : BroadcastReceiver() {
        // Turns the local "wifiConnected" and "wifiDisconnected" broadcasts into a JSON string for
        // the Wi-Fi stream. For example, a connect with ssid "Home" gives
        // {"state":"connected","ssid":"Home","bssid":...}. A missing extra leaves its key out,
        // because JSONObject.put drops null values, and any other action sends "{}".
        override fun onReceive(context: Context, intent: Intent) {
            val json = JSONObject()
            when (intent.action) {
                "wifiDisconnected" -> {
                    json.put("state", "disconnected")
                }
                "wifiConnected" -> {
                    json.put("state", "connected")
                    json.put("ssid", intent.extras?.get("ssid"))
                    json.put("bssid", intent.extras?.get("bssid"))
                }
            }
            onWifiStateChanged(json.toString())
        }
    }

    /**
     * Both callbacks start as no-ops, so states produced before Dart listens on the matching event
     * channel are dropped. onListen replaces each one with a lambda that writes to its sink.
     */
    private var onStateChanged: (String) -> Unit = {}
    private var onWifiStateChanged: (String) -> Unit = {}

    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Raw JSON string of the saved config, kept beside jsonBody; connect overwrites it before
     * parsing.
     */
    private var config: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vpnController = OpenVpnController.getInstance(this, this)
        val openVpnHelper = ICSOpenVpnHelper()
        openVpnHelper.onCreate(applicationContext)

        // Asks for notification permission at start-up. If it is already granted,
        // sendChannelResult finds no pending Dart call and does nothing.
        checkAndRequestPermissions(listOf(Manifest.permission.POST_NOTIFICATIONS))

    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        Log.d(TAG, "initflutter")
        callDart = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/wifi")

        // Restores the saved config before any channel handler can run, so a "disconnect" after an
        // app restart still knows which protocol was used.
        readVpnConfig()

        val methodChannelExecute = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.brarilia.vpn/execute"
        )
        methodChannelExecute.setMethodCallHandler { call, result ->

            if (call.method == "execute") {
                Log.i(TAG, "Start execution args = " + call.arguments)
                val process = Runtime.getRuntime().exec(call.arguments as String).inputStream
                val reader = BufferedReader(process.reader())
                result.success(reader.use { it.readText() })
            } else {
                result.notImplemented()
            }
        }
        // Uses JSONMethodCodec, so the JSONObject passed to result.success is sent to Dart as
        // JSON.
        val methodChannelDevice = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.brarilia.vpn/device",
            JSONMethodCodec.INSTANCE
        )
        methodChannelDevice.setMethodCallHandler { call, result ->
            if (call.method == "deviceInfo") {
                val deviceData = JSONObject()

                with(deviceData) {
                    put("name", Build.MODEL)
                    // Manufacturer is cut to 30 characters.
                    put("brand", DeviceInfo.getDeviceManufacturer()?.take(30))

                    put("os", "android")
                    put("osVersion", Build.VERSION.RELEASE)
                    put("model", DeviceInfo.getDeviceModel())
                    put("type", DeviceInfo.getDeviceType(this@MainActivity))

                    // Generate unique id
                    put(
                        "id",
                        HardwareIdentifiers.getId(
                            this@MainActivity,
                            HardwareIdentifiers.ID_TYPE.BRARILIA
                        )
                    )
                }
                result.success(deviceData)
            } else {
                result.notImplemented()
            }
        }

        // Accepts every method name, because call.method is not checked. It casts the argument to
        // a country-code String and answers with CountryCodeChecker.isEqual; a non-string argument
        // throws ClassCastException.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/cma").setMethodCallHandler { call, result ->
            val countryCode = call.arguments as String
            val checker = CountryCodeChecker(this)
            result.success(checker.isEqual(countryCode))
        }

        val methodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/vpn")
        methodChannel.setMethodCallHandler { call, result ->
            if (call.method == "connect") {
                Log.i(TAG, "Start connecting args = " + call.arguments)

                // Expects a JSON string with at least "protocolType". The config is saved before
                // it is parsed, so malformed text is persisted and then throws JSONException in
                // the next line. A config with an unknown protocol is also kept and restored at
                // the next launch.
                val vpnProperties = call.arguments as String

                config = vpnProperties
                saveConfig(config, BrariliaVPNApplication.instance)

                jsonBody = JSONObject(config)
                if (jsonBody!!.getString("protocolType") == "openvpn") {
                    Log.i(TAG, "Start connecting OpenVPN")

                    // True only when the controller accepts the parsed config; the log on false
                    // blames a missing OpenVPN API service.
                    if (vpnController.connect(parseConfig(config))) {
                        result.success(true)
                    } else {
                        result.success(false)
                        Log.e(TAG, "Start connection failed, OpenVPNAPIService is null")
                    }

                } else if (jsonBody!!.getString("protocolType") == "wg") {
                    // For "wg", the auth credentials are written synchronously with commit into
                    // the default preferences, then the connection is started. The true result
                    // only means the connect was started, not that the tunnel is up.
                    val jsonAuth = jsonBody!!.getJSONObject("auth")
                    val serverURL =
                        jsonAuth.getString("server_address").replace("\\/", "/")
                    val jsonAuthBody = jsonAuth.getJSONObject("body")
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val editor = preferences.edit()
                    editor.putString("server_address", serverURL)
                    editor.putString("device_id", jsonAuthBody.getString("device_id"))
                    editor.putString("authentication", jsonAuth.getString("authentication"))
                    editor.commit()
                    Log.d(TAG, "authentication is ${jsonAuth.getString("authentication")}")
                    wgUtils.wireguardConnect(
                        serverURL,
                        jsonAuthBody.getString("device_id"),
                        jsonAuth.getString("authentication"),
                        this@MainActivity, applicationContext
                    )
                    result.success(true)
                } else {
                    // Any other protocolType answers false, but the config has already been saved
                    // and kept in jsonBody.
                    result.success(false)
                }
            } else if (call.method == "disconnect") {
                Log.i(TAG, "Start Disconnecting")
                // With no known config, both backends are told to stop and the call always reports
                // success.
                if (jsonBody == null) {
                    vpnController.disconnect()
                    wgUtils.wireguardDisconnect()
                    result.success(true)
                } else {
                    // Any protocolType other than "openvpn" is treated as WireGuard here.
                    if (jsonBody!!.getString("protocolType") == "openvpn") {
                        if (vpnController.disconnect()) {
                            result.success(true)
                        } else {
                            Log.e(TAG, "Cannot disconnect because OpenVPNAPIService is null")
                            result.success(false)
                        }
                    } else {
                        wgUtils.wireguardDisconnect()
                        result.success(true)
                    }

                }
            } else if (call.method == "getStatus") {
                // The OpenVPN status is read first and serves as the fallback answer.
                val status: String = vpnController.status
                Log.i(TAG, "OpenVPN status $status")

                // When the WireGuard tunnel manager is present, the answer comes later from the
                // tunnel named "Brarilia": UP maps to CONNECTED and any other state to CONNECTING.
                // Without that tunnel, the OpenVPN status is sent. The elvis branch runs only when
                // tunnelManager or its tunnels is null, because thenAccept returns a future.
                WireguardConnectionHandler.tunnelManager?.tunnels?.thenAccept { list ->
                    val tunnel = list["Brarilia"]
                    Log.i(TAG, "Wireguard tunnel ${tunnel?.state}")
                    if (tunnel != null) {
                        Log.d(TAG, "=================+> GETTING STATUS <+=====================")
                        result.success(if (tunnel.state == Tunnel.State.UP) ConnectionStatus.CONNECTED else ConnectionStatus.CONNECTING)
                    } else {
                        result.success(status)
                    }
                } ?: result.success(status)
            } else if (call.method == "createVpnProfile") {
                Log.i(TAG, "Creating VPN profile")
                // Saves the profile config like "connect" does but leaves jsonBody and config
                // unchanged. It answers with the controller's result for the parsed config.
                val profileConfig = call.arguments as String
                saveConfig(profileConfig, this@MainActivity)
                result.success(vpnController.createVpnProfile(parseConfig(profileConfig)))
            } else {
                result.notImplemented()
            }
        }

        // Register event channels
        val eventChannelVpnStatus = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.brarilia.vpn/status"
        )
        eventChannelVpnStatus.setStreamHandler(
            object : EventChannel.StreamHandler {
                // Only the most recent listener's sink is kept. onCancel leaves onStateChanged
                // unchanged.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    onStateChanged = { state ->
                        events.success(
                            state
                        )
                    }
                }

                override fun onCancel(arguments: Any?) {
                }
            }
        )
        val eventChannelWifiStatus = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.brarilia.vpn/wifi"
        )
        eventChannelWifiStatus.setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // Same scheme as the status stream: the newest sink receives the JSON strings
                    // built by onNotice.
                    onWifiStateChanged = { state ->
                        events.success(
                            state
                        )

                    }
                }

                override fun onCancel(arguments: Any?) {
                }
            }
        )

        val methodChannelCaptcha =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/captcha")

        methodChannelCaptcha.setMethodCallHandler { call, result ->
            if (call.method == "start") {
                val captcha = Captcha()
                // The verification runs in lifecycleScope, so it is cancelled when the activity is
                // destroyed. Dart is answered from the captcha callback.
                lifecycleScope.launch {

                    captcha.verifyWithRecaptcha(BrariliaVPNApplication.instance) { response ->
                        result.success(response)
                    }
                }
            } else {
                result.notImplemented()
            }
        }

        val methodChannelService =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.brarilia.vpn/service")
        methodChannelService.setMethodCallHandler { call, result ->
            if (call.method == "start") {
                // The argument must be a JSON string with title, description, server, deviceid and
                // authorization. A missing key throws JSONException before the service starts.
                val serviceProperties = JSONObject(call.arguments as String)
                val title = serviceProperties.getString("title")
                val description = serviceProperties.getString("description")
                val server = serviceProperties.getString("server")
                val deviceId = serviceProperties.getString("deviceid")
                val authorization = serviceProperties.getString("authorization")

                startServiceInForeground(
                    this,
                    title,
                    description,
                    server,
                    deviceId,
                    authorization,
                )
                result.success(true)
            } else if (call.method == "stop") {
                stopServiceInForeground(this)
                result.success(true)
            } else if (call.method == "permission") {
                // The result is stored before the check so onRequestPermissionsResult can answer
                // it. If location is already granted, checkAndRequestPermissions answers true at
                // once.
                pendingChannelResult = result
                checkAndRequestPermissions(listOf(Manifest.permission.ACCESS_FINE_LOCATION))
            } else {
                result.notImplemented()
            }
        }

        super.configureFlutterEngine(flutterEngine)
    }

    /**
     * Answers the pending permission call at most once, then clears it.
     */
    private fun sendChannelResult(isSuccess: Boolean) {
        pendingChannelResult?.success(isSuccess)
        pendingChannelResult = null
    }

    /**
     * When the stored config has length zero, jsonBody keeps its current value; otherwise a
     * malformed stored string throws JSONException during engine setup.
     */
    private fun readVpnConfig(){
        config = getConfig(BrariliaVPNApplication.instance)
        if (config.length <= 0) {
            return
        }

        jsonBody = JSONObject(config)
    }

    private fun startServiceInForeground(
        context: Context,
        title: String,
        description: String,
        server: String,
        deviceId: String,
        authorization: String,
    ) {

        // Passes the service settings as string extras under the same key names that Dart sent.
        val intent = Intent(context, ForegroundService::class.java)
        intent.putExtra("title", title)
        intent.putExtra("description", description)
        intent.putExtra("server", server)
        intent.putExtra("deviceid", deviceId)
        intent.putExtra("authorization", authorization)


        // On API 26 and above, ContextCompat uses startForegroundService, and otherwise
        // startService.
        ContextCompat.startForegroundService(context, intent)
        // Registers the same receiver for both Wi-Fi actions, so onNotice starts forwarding only
        // once the service is started.
        var intentFilter = IntentFilter("wifiConnected")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(onNotice, intentFilter)
        intentFilter = IntentFilter("wifiDisconnected")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(onNotice, intentFilter)
    }

    private fun stopServiceInForeground(context: Context) {
        // One call removes both filters, because LocalBroadcastManager unregisters every filter
        // held for a receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice)
        val intent = Intent(context, ForegroundService::class.java)
        context.stopService(intent)
    }

    /**
     * Collects only the permissions not yet granted. If none are left, it answers any pending Dart
     * call with true; otherwise it requests them with code 999, which onRequestPermissionsResult
     * handles.
     */
    private fun checkAndRequestPermissions(permissions: List<String>) {
        val notGrantedPermissions = mutableListOf<String>()
        for (permission in permissions) {
            if(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permission)
            }
        }

        if (notGrantedPermissions.isEmpty()) {
            sendChannelResult(true)
        } else {
            ActivityCompat.requestPermissions(this, notGrantedPermissions.toTypedArray(), 999)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            999 -> {
                // Empty grantResults, which Android delivers when the request is interrupted,
                // count as denied. Otherwise every permission must be granted; for example, one
                // grant and one denial gives false.
                val allPermissionsGranted = grantResults.isNotEmpty() && grantResults.all {it == PackageManager.PERMISSION_GRANTED}
                sendChannelResult(allPermissionsGranted)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        // Only RESULT_OK responses are handled. A refusal or cancel is logged as an unknown code
        // and passed to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {

                OpenVpnController.START_PROFILE_BYUUID -> {
                    Log.i(TAG, "requestCode = OpenVpnController.START_PROFILE_BYUUID Success")
                    // Starts the OpenVPN profile once the user has accepted the VPN consent
                    // requested under START_PROFILE_BYUUID.
                    vpnController.startProfile()
                }
                // WireGuard permission request
                22 -> {
                    Log.i(TAG, "requestCode = WIREGUARD_PERMISSIONS_REQUEST Success")
                    // Rebuilds the WireGuard credentials from jsonBody in the same way as
                    // "connect". This needs a prior "wg" connect or a restored config, and throws
                    // when jsonBody is null.
                    val jsonAuth = jsonBody!!.getJSONObject("auth")
                    val serverURL =
                        jsonAuth.getString("server_address").replace("\\/", "/")
                    val jsonAuthBody = jsonAuth.getJSONObject("body")

                    wgUtils.wireguardConnect(
                        serverURL,
                        jsonAuthBody.getString("device_id"),
                        jsonAuth.getString("authentication"),
                        this@MainActivity, applicationInstance
                    )
                }
                else -> {
                    Log.i(TAG, "onActivityResult: Unknown requestCode $requestCode.")
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        } else {
            Log.i(TAG, "onActivityResult: Unknown requestCode $requestCode.")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()
        // Each return to the foreground reattaches the controller and pushes the current state to
        // Dart before the status broadcast receiver is registered.
        vpnController.onStart(this)
        syncVPNStatus()

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(onStatusUpdate, vpnStatusBroadcast)
    }

    override fun onStop() {
        super.onStop()
        // The receiver is removed while the activity is not visible, so "updateVpnStatus"
        // broadcasts sent in that time are not forwarded.
        vpnController.onStop(this)
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(onStatusUpdate)
    }

    /**
     * CONNECTED is forwarded as is. Any other reported state triggers syncVPNStatus, which derives
     * the state from the selected protocol instead of forwarding the reported string.
     */
    override fun updateStatus(state: String) {
        if (state == ConnectionStatus.CONNECTED) {
            onStateChanged(state)
        } else {
            syncVPNStatus()
        }
    }

    /**
     * Action matched by onStatusUpdate; its "state" extra carries the value sent to Dart.
     */
    private val vpnStatusBroadcast = IntentFilter("updateVpnStatus")

    private val onStatusUpdate = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            // Any "state" extra is forwarded as its toString(); intents without it are ignored.
            bundle?.get("state")?.let { onStateChanged(it.toString()) }
        }
    }

    /**
     * Reads "flutter.current_vpn_protocol", which defaults to "OpenVPN". Any other value,
     * including null when the preferences object is null, takes the WireGuard path. There, tunnel
     * "Brarilia" being UP gives CONNECTED, another state gives CONNECTING, and no tunnel gives
     * DISCONNECTED. When tunnelManager or its tunnels is null, nothing is emitted.
     */
    private fun syncVPNStatus() {
        Log.i(TAG, "syncVPNStatus")
        val selectedProtocol: String? = sharedPreferences?.getString("flutter.current_vpn_protocol", "OpenVPN")
        Log.d(TAG, "SP protocol is $selectedProtocol")
        if (selectedProtocol != "OpenVPN") {
            WireguardConnectionHandler.tunnelManager?.tunnels?.thenAccept { list ->
                val tunnel = list["Brarilia"]
                Log.i(TAG, "Wireguard tunnel ${tunnel?.state}")
                if (tunnel != null) {
                    if (tunnel.state == Tunnel.State.UP) {
                        onStateChanged(ConnectionStatus.CONNECTED)
                    } else {
                        onStateChanged(ConnectionStatus.CONNECTING)
                    }
                } else {
                    onStateChanged(ConnectionStatus.DISCONNECTED)
                }
            }
        } else onStateChanged(vpnController.status)
    }
}
