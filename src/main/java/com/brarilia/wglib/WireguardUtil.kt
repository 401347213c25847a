/*
 * Gets a WireGuard tunnel configuration from a server and then brings the tunnel up or down
 * through the shared tunnel manager. Each connect call makes a fresh key pair and posts the device
 * id and public key as JSON with Volley. A response handler then combines the reply with the kept
 * private key into config text, which Config.parse reads through a BufferedReader. The interactive
 * path creates the tunnel and asks for VPN permission before switching it on, while the auto path
 * switches it on directly. Status changes reach listeners as local "updateVpnStatus" broadcasts
 * whose "state" extra carries a ConnectionStatus value.
 */
package com.brarilia.wglib

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.util.concurrent.CompletionStage
import org.json.JSONObject

/**
 * The constructor context is used only by broadcastStatus; both connect methods build their
 * request queue from their own Context parameter, which shadows this one.
 */
class WireguardUtil(private val context: Context) {

    val TAG: String = "WireguardUtil"

    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun wireguardConnect(
        serverAddress: String, deviceId: String, auth: String,
        mainActivity: Activity, context: Context
    ) {
        // A new RequestQueue is created on every call, so each connect attempt runs in its own
        // queue instead of sharing one.
        val queue: RequestQueue =
            Volley.newRequestQueue(context)
        val url: String = serverAddress

        val jsonBody = JSONObject()
        // Only the public half goes to the server. The success listener captures the same KeyPair
        // so that the private key can be written into the config once the reply arrives.
        val keyPair = KeyPair()
        jsonBody.put("device_id", deviceId)
        jsonBody.put("pubkey", keyPair.publicKey.toBase64())
        val requestBody: String = jsonBody.toString()

        // Only the success path leads on to a tunnel. A failed request is just logged, so it
        // broadcasts no status and leaves any existing tunnel unchanged.
        val stringReq: StringRequest =
            object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    onWireguardConnectResponse(keyPair, mainActivity, response)
                },
                Response.ErrorListener { error ->
                    logRequestError(error)
                }
            ) {
                // The body is the JSON text encoded as UTF-8; returning null would send the
                // request without a body.
                override fun getBody(): ByteArray? {
                    return try {
                        requestBody.toByteArray(Charsets.UTF_8)
                    } catch (e: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8")
                        null
                    }
                }

                // Authorization is added only when auth is non-empty, and its value is sent
                // exactly as given, so any scheme prefix must already be part of auth.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    if (!auth.isNullOrEmpty()) headers["Authorization"] = auth
                    return headers
                }
            }
        queue.add(stringReq)
    }

    /**
     * Sends the same request as wireguardConnect, but auth may be null and the reply goes to
     * onAutoConnectResponse, which switches the tunnel on without first asking for VPN permission.
     */
    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun wireguardAutoConnect(
        serverAddress: String, deviceId: String, auth: String?, context: Context
    ) {
        val queue: RequestQueue =
            Volley.newRequestQueue(context)
        val url: String = serverAddress

        val jsonBody = JSONObject()
        val keyPair = KeyPair()
        jsonBody.put("device_id", deviceId)
        jsonBody.put("pubkey", keyPair.publicKey.toBase64())
        val requestBody: String = jsonBody.toString()

        val stringReq: StringRequest =
            object : StringRequest(Method.POST, url,
                Response.Listener { response ->
                    onAutoConnectResponse(keyPair, response)
                },
                Response.ErrorListener { error ->
                    logRequestError(error)
                }
            ) {
                override fun getBody(): ByteArray? {
                    return try {
                        requestBody.toByteArray(Charsets.UTF_8)
                    } catch (e: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8")
                        null
                    }
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    if (!auth.isNullOrEmpty()) headers["Authorization"] = auth
                    return headers
                }
            }
        queue.add(stringReq)
    }

    /**
     * Because this goes through LocalBroadcastManager, only receivers registered in this app
     * process for the "updateVpnStatus" action get it.
     */
    fun broadcastStatus(status: String) {
        val statusIntent = Intent("updateVpnStatus")
        statusIntent.putExtra("state", status)
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(statusIntent)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun proceedWireguardVpnConnection(config: BufferedReader, mainActivity: Activity) {
        // The tunnel name "Brarilia" is also the key that wireguardDisconnect looks up. If
        // tunnelManager is null, nothing is created and no status is broadcast. A config that does
        // not parse (a field missing from the response) creates no tunnel either.
        WireguardConnectionHandler.tunnelManager?.create(
            "Brarilia",
            try { Config.parse(config) } catch (e: BadConfigException) { null }
        )?.whenComplete { tunnel, _ ->
            if (null != tunnel) {
                Log.i(TAG, "Wireguard - Asking for Permissions")
                requestVpnPermission(mainActivity, tunnel)
            } else {
                Log.e(TAG, "Wireguard - Tunnel is null")
            }
        }
    }

    /**
     * Creates the tunnel and switches it on with no permission check. CONNECTED is broadcast only
     * once setTunnelState's stage completes normally.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun simpleWireguardConnect(config: BufferedReader) {
        WireguardConnectionHandler.tunnelManager?.create(
            "Brarilia",
            try { Config.parse(config) } catch (e: BadConfigException) { null }
        )?.whenComplete { tunnel, _ ->
            if (null != tunnel) {
                // thenRun is skipped when the state change fails, so CONNECTED and the
                // DISCONNECTED from setTunnelState's failure handling are never both sent for one
                // attempt.
                setTunnelState(tunnel, true).thenRun { broadcastStatus(ConnectionStatus.CONNECTED) }
            } else {
                // A null tunnel leads to deleting the existing "Brarilia" tunnel. The !! requires one
                // to be present; otherwise the exception stays inside the future and DISCONNECTED
                // is not broadcast.
                WireguardConnectionHandler.tunnelManager?.tunnels?.thenAccept { map ->
                    map["Brarilia"]!!.delete()
                    broadcastStatus(ConnectionStatus.DISCONNECTED)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun onWireguardConnectResponse(
        keyPair: KeyPair, activity: Activity, response: String
    ) {
        Log.d(TAG, "Response is $response")
        // The keyPair passed here is the one whose public key went out in this same request, so
        // the private key in the config matches it.
        val config: BufferedReader = buildConfigReader(response, keyPair)
        Log.d(TAG, "Config is $config")
        proceedWireguardVpnConnection(config, activity)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun onAutoConnectResponse(
        keyPair: KeyPair, response: String
    ) {
        Log.d(TAG, "Response is $response")
        val config: BufferedReader = buildConfigReader(response, keyPair)
        Log.d(TAG, "Config is $config")
        simpleWireguardConnect(config)
    }

    /**
     * Only a debug log follows a failed request; there is no retry and no status broadcast.
     */
    private fun logRequestError(error: VolleyError) {
        Log.d(TAG, "error is $error")
    }

    // The response body is unwrapped from its surrounding brackets before parsing
    fun buildConfigReader(response: String, keyPair: KeyPair) =
        parseConfigModel(response.replace("[", "").replace("]", ""))
            .let { buildWgConfig(it, keyPair) }
            .also { Log.d("VpnUtils", "WgConfig is " + it.replace(keyPair.privateKey.toBase64(), "<redacted>")) }
            .let { BufferedReader(StringReader(it)) }

    fun buildWgConfig(wgConfigModel: WireguardConfigModel, keypair: KeyPair): String =
        StringBuffer("[Interface]\n")
            .append("Address = " + wgConfigModel.ipv4Address + "/32, " + wgConfigModel.ipv6Address + "/128" + "\n")
            .append("PrivateKey = " + keypair.privateKey.toBase64() + "\n")
            .append("DNS = " + wgConfigModel.ipv4Dns + ", " + wgConfigModel.ipv6Dns + "\n")
            .append("\n[Peer]\n")
            .append("PublicKey = " + wgConfigModel.pubkey + "\n")
            .append("Endpoint = " + wgConfigModel.endpoint + ":" + wgConfigModel.endpointPort + "\n")
            .append("AllowedIPs = 0.0.0.0/1,128.0.0.0/1,2000::/4,3000::/4\n")
            .append("PersistentKeepalive = " + wgConfigModel.persistentKeepalive + "\n")
            .toString()

    /**
     * Gson expects a single JSON object here, which is why buildConfigReader strips the array
     * brackets first; text that is not valid JSON makes Gson throw.
     */
    fun parseConfigModel(configJson: String): WireguardConfigModel =
        Gson().fromJson(configJson, WireguardConfigModel::class.java)

    /**
     * Tunnel.State.of(true) gives UP and of(false) gives DOWN; the actual change happens
     * asynchronously inside the tunnel.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun setTunnelState(tunnel: ObservableTunnel, isStateOn: Boolean): CompletionStage<Tunnel.State> {
        val state = Tunnel.State.of(isStateOn)
        val states = tunnel.setStateAsync(state)
        // A failed state change removes the tunnel again, which broadcasts DISCONNECTED; the
        // returned stage fails too, so callers do not report the new state.
        return states.whenComplete { _, error -> if (error != null) wireguardDisconnect() }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun requestVpnPermission(activity: Activity, tunnel: ObservableTunnel) {
        // Nothing happens if the backend is not a GoBackend; no tunnel state change and no
        // broadcast follow.
        WireguardConnectionHandler.backendAsync.thenAccept { backend ->
            if (backend is GoBackend) {
                // prepare returns null when this app already holds VPN consent; otherwise it
                // returns the system consent intent to launch.
                when (val intent: Intent? = GoBackend.VpnService.prepare(activity)) {
                    null -> {
                        Log.i("VpnUtils", "Wireguard - Connected")
                        setTunnelState(tunnel, true).thenRun { broadcastStatus(ConnectionStatus.CONNECTED) }
                    }
                    else -> {
                        // The tunnel just created is removed, which also broadcasts DISCONNECTED,
                        // before the consent screen opens. The removal runs asynchronously, so it
                        // may finish after startActivityForResult is called.
                        wireguardDisconnect()
                        Log.i("VpnUtils", "Wireguard - Asking for Permissions")
                        // Request code 22 is what the activity's result handling receives for this
                        // consent screen.
                        activity.startActivityForResult(intent, 22)
                    }
                }
            }
        }
    }

    /**
     * Removes the tunnel by name from the manager's map and broadcasts DISCONNECTED right after
     * delete() is called, without waiting for it to finish. It is reached from setTunnelState
     * failures and from the permission request as well as directly, and it does nothing when
     * tunnelManager is null.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun wireguardDisconnect() {
        Log.i("VpnUtils", "Wireguard - Disconnecting")
        WireguardConnectionHandler.tunnelManager?.tunnels?.thenAccept { map ->
            map["Brarilia"]!!.delete()
            broadcastStatus(ConnectionStatus.DISCONNECTED)
        }
    }
}
