/*
 * Drives the bundled OpenVPN engine through two Android service bindings held by one process-wide
 * singleton. onStart binds the internal OpenVPN service; once it connects, the app's own package
 * is added as an allowed external app and only then is the API service bound. That second
 * connection registers a status callback and, when no profile UUID is stored or a reset is due,
 * replaces all existing profiles with one built from an asset file. connect writes server and
 * credentials into that profile, asks for VPN permission if needed and starts it. Engine status
 * strings pass through a Handler into handleMessage, which maps them to ConnectionStatus values
 * for the listener, and onStop undoes whichever bindings succeeded.
 */
package com.brarilia.vpn.openvpn

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.util.Log
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.IVpnController
import com.brarilia.vpn.R
import com.brarilia.vpn.VpnConfig
import com.brarilia.vpn.VpnStatusListener
import com.brarilia.wglib.ConnectionStatus
import de.blinkt.openvpn.api.IOpenVPNAPIService
import de.blinkt.openvpn.api.IOpenVPNStatusCallback
import de.blinkt.openvpn.api.VpnProfileConfig
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * Acts as its own Handler.Callback. The single instance keeps the last non-null activity and
 * listener given to getInstance.
 */
class OpenVpnController private constructor() : Handler.Callback, IVpnController {

    /**
     * Needed for reading the asset and for the permission prompt, so it must be set before the API
     * service connects; those paths dereference it with !!.
     */
    private var activity: Activity? = null
    private val context: Context
        get() = BrariliaVPNApplication.instance
    /**
     * Each flag is set from the result of bindService, so unbindService only unbinds connections
     * whose bind call returned true.
     */
    private var mShouldUnbindOpenVPN: Boolean = false
    private var mShouldUnbindOpenVPNInternal: Boolean = false

    /**
     * Created in onStart. Status callbacks post to it, so onStart must run before the API service
     * can deliver status.
     */
    private var mHandler: Handler? = null

    private val vpnUuidPreferences = "VpnProfileUUID"
    private val vpnUuidForceResetKey = "vpnUuidForceResetKey"
    private val vpnProfileSchemaVersionKey = "vpnProfileSchemaVersion"
    /**
     * Read while the singleton is constructed, so the application instance must already exist when
     * the companion object is first touched.
     */
    private val profileName: String = context.getString(R.string.app_name)
    private val openVpnConfigurationFile: String = "aviravpn.vpn"
    private var vpnProfileUUID: String
    private val storedProfileSchemaVersion: Int
    private var shouldForceUpdate: Boolean

    private var openVPNServiceInternal: IOpenVPNServiceInternal? = null
    private var openVPNAPIService: IOpenVPNAPIService? = null
    private var vpnStatusListener: VpnStatusListener? = null

    companion object {
        private const val TAG = "OpenVpnController"
        /**
         * Compared with the stored version in init. Raising it makes every install rebuild its
         * profile on the next API bind.
         */
        private const val OPEN_VPN_PROFILE_SCHEMA_VERSION = 2

        // Values for status messages
        private val CONNECTED = "CONNECTED"
        private val NOPROCESS = "NOPROCESS"
        private val EXITING = "EXITING"
        private val NONETWORK = "NONETWORK"
        private val USER_VPN_PERMISSION_CANCELLED = "USER_VPN_PERMISSION_CANCELLED"

        /**
         * Used as the request code for the VPN permission activity.
         */
        val START_PROFILE_BYUUID = 1
        val MSG_UPDATE_STATE = 0

        /**
         * Lives in the companion, so it is shared by the whole process. It starts as NOPROCESS,
         * which makes getStatus report DISCONNECTED before any callback arrives.
         */
        var lastStatusMessage: String = NOPROCESS

        private val openVpnController: OpenVpnController = OpenVpnController()
        /**
         * Passing null for either argument keeps the value stored by an earlier call.
         */
        fun getInstance(activity: Activity?, vpnStatusListener: VpnStatusListener?): OpenVpnController {
            activity?.let {
                openVpnController.activity = it
            }
            vpnStatusListener?.let {
                openVpnController.vpnStatusListener = it
            }
            return openVpnController
        }
    }

    /**
     * A reset is due when the flag was never written, because it defaults to true, or when the
     * schema differs. For example, a fresh install has a stored version of 0, which is not 2, so
     * shouldForceUpdate is true.
     */
    init {
        vpnProfileUUID =
            context.getSharedPreferences("BrariliaVPNSharedPreferences", Context.MODE_PRIVATE)
                .getString(vpnUuidPreferences, "")!!

        val sharedPreferences: SharedPreferences =
            BrariliaVPNApplication.instance.getSharedPreferences("BrariliaVPNSharedPreferences", Context.MODE_PRIVATE)
        storedProfileSchemaVersion =
            sharedPreferences.getInt(vpnProfileSchemaVersionKey, 0)
        shouldForceUpdate =
            sharedPreferences.getBoolean(vpnUuidForceResetKey, true) ||
                storedProfileSchemaVersion != OPEN_VPN_PROFILE_SCHEMA_VERSION
    }

    private val connectionOpenVPNServiceInternal: ServiceConnection = object : ServiceConnection {
        // The allowed-app registration must succeed before the API service is bound. A
        // RemoteException is rethrown unchecked, so it escapes this callback and
        // mShouldUnbindOpenVPN stays false.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            openVPNServiceInternal = IOpenVPNServiceInternal.Stub.asInterface(service)
            try {
                openVPNServiceInternal!!.addAllowedExternalApp(context.packageName)
                mShouldUnbindOpenVPN = bindOpenVPNAPIService(context)
            } catch (e: RemoteException) {
                Log.e(TAG, "Cannot get permission for OpenVpnService", e)
                throw RuntimeException(e)
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            openVPNServiceInternal = null
        }
    }

    private val connectionOpenVPNAPIService: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            openVPNAPIService = IOpenVPNAPIService.Stub.asInterface(service)
            // The callback is registered before any profile work, so status from profile
            // recreation and later starts reaches the handler.
            openVPNAPIService!!.registerStatusCallback(openVPNStatusCallback)

            Log.i("LaunchActivity", "onServiceConnected mService $openVPNAPIService")
            // Rebuilding deletes every profile the service holds and creates a fresh UUID.
            if (vpnProfileUUID.isEmpty() || shouldForceUpdate) {
                Log.i(
                    TAG,
                    "Recreating embedded OpenVPN profile uuidEmpty=${vpnProfileUUID.isEmpty()} " +
                        "forceUpdate=$shouldForceUpdate storedSchemaVersion=$storedProfileSchemaVersion " +
                        "targetSchemaVersion=$OPEN_VPN_PROFILE_SCHEMA_VERSION"
                )
                val profileCreated = setupProfile(
                    activity!!,
                    openVPNAPIService!!,
                    openVpnConfigurationFile,
                    profileName
                )
                // The reset flag and schema version are persisted only on success, so a failed
                // creation is retried on the next bind.
                if (profileCreated) {
                    val sharedPreferences: SharedPreferences =
                        BrariliaVPNApplication.instance.getSharedPreferences(
                            "BrariliaVPNSharedPreferences",
                            Context.MODE_PRIVATE
                        )
                    sharedPreferences.edit()
                        .putBoolean(vpnUuidForceResetKey, false)
                        .putInt(vpnProfileSchemaVersionKey, OPEN_VPN_PROFILE_SCHEMA_VERSION)
                        .apply()
                    // Also clears the in-memory flag, so later rebinds in the same process skip
                    // recreation.
                    shouldForceUpdate = false
                } else {
                    Log.w(TAG, "Failed to recreate embedded OpenVPN profile; keeping forceUpdate enabled")
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            openVPNAPIService = null
        }
    }

    private val openVPNStatusCallback = object : IOpenVPNStatusCallback.Stub() {
        override fun newStatus(uuid: String?, state: String, message: String, level: String) {
            Log.i(TAG, "openVPNStatusCallback newStatus state = $state, message = $message")
            // Packs both fields as "state|message". handleMessage keeps only the part before the
            // first '|'.
            Message.obtain(mHandler, MSG_UPDATE_STATE, "$state|$message").sendToTarget()
        }
    }

    private fun bindOpenVPNAPIService(context: Context): Boolean {
        Log.i(TAG, "bindOpenVPNAPIService")
        // An action named after the AIDL interface, limited by setPackage to this app's own
        // package.
        val intent = Intent(IOpenVPNAPIService::class.java.name)
        intent.setPackage(context.packageName)
        return context.bindService(intent, connectionOpenVPNAPIService, Context.BIND_AUTO_CREATE)
    }

    private fun bindOpenVPNAPIServiceInternal(context: Context): Boolean {
        Log.i(TAG, "bindOpenVPNAPIServiceInternal")
        // Explicit component with the START_SERVICE action, giving access to the internal
        // interface rather than the public API.
        val icsopenvpnService = Intent(context, OpenVPNService::class.java)
        icsopenvpnService.action = OpenVPNService.START_SERVICE
        return context.bindService(
            icsopenvpnService,
            connectionOpenVPNServiceInternal,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onStart(activity: Activity?) {
        Log.i(TAG, "onStart")
        mHandler = Handler(this)
        mShouldUnbindOpenVPNInternal = bindOpenVPNAPIServiceInternal(context)
    }

    /**
     * Unbinds the API connection first, then the internal one. Each flag is reset, so a second
     * call does nothing.
     */
    private fun unbindService(context: Context) {
        Log.i(TAG, "unbindService")
        if (mShouldUnbindOpenVPN) {
            context.unbindService(connectionOpenVPNAPIService)
            mShouldUnbindOpenVPN = false
        }
        if (mShouldUnbindOpenVPNInternal) {
            context.unbindService(connectionOpenVPNServiceInternal)
            mShouldUnbindOpenVPNInternal = false
        }
    }

    override fun onStop(activity: Activity) {
        Log.i(TAG, "onStop")
        unbindService(context)
    }

    /**
     * Always wipes existing profiles first, then returns whether creating the embedded one
     * succeeded.
     */
    fun setupProfile(
        activity: Activity,
        openVPNAPIService: IOpenVPNAPIService,
        openVpnConfigurationFile: String,
        profileName: String
    ): Boolean {
        deleteVPNProfiles(openVPNAPIService)
        return createEmbeddedVpnProfile(activity, openVPNAPIService, openVpnConfigurationFile, profileName)
    }

    private fun deleteVPNProfiles(openVPNAPIService: IOpenVPNAPIService) {
        // To delete list if exist
        val profiles = openVPNAPIService.profiles
        // Removes every profile the service lists, not only one created earlier by this class.
        for (element in profiles) {
            openVPNAPIService.removeProfile(element.mUUID)
        }
        Log.i(TAG, "Profiles cleared")
    }

    private fun createEmbeddedVpnProfile(
        activity: Activity,
        openVPNAPIService: IOpenVPNAPIService,
        openVPNFile: String,
        profileName: String
    ): Boolean {
        var data = ""
        try {
            // Reads the asset line by line and appends "\n" after each line, so the config text
            // keeps its line structure.
            val isr = InputStreamReader(activity.assets.open(openVPNFile))
            val input = BufferedReader(isr)
            var tempStr = input.readLine()
            while (tempStr != null) {
                data += tempStr + "\n"
                tempStr = input.readLine()
            }
            input.readLine()
            input.close()
            // The new UUID replaces the in-memory one and is also persisted. Only IOException is
            // turned into false; other exceptions propagate to the caller.
            vpnProfileUUID = openVPNAPIService.addNewVPNProfile(profileName, false, data).mUUID

            // Save the profile UUID on storage
            context.getSharedPreferences("BrariliaVPNSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString(vpnUuidPreferences, vpnProfileUUID)
                .apply()
        } catch (e: IOException) {
            Log.e(TAG, "cannot read vpn configuration file", e)
            return false
        }
        Log.i(TAG, "Embedded VpnProfile created")
        return true
    }

    private fun checkForVpnProfileUpdate(
        context: Context,
        vpnProfileUUID: String,
        openVPNAPIService: IOpenVPNAPIService,
        vpnConfig: VpnConfig
    ) {
        // Overwrites the profile identified by the UUID with the server, user name and password
        // from the config.
        openVPNAPIService.saveVPNProfile(vpnProfileUUID, VpnProfileConfig(
            vpnConfig.server, vpnConfig.userName, vpnConfig.password
        ))
    }

    private fun connect(
        context: Context,
        openVPNAPIService: IOpenVPNAPIService,
        vpnProfileUUID: String,
        vpnConfig: VpnConfig
    ) {
        Log.i(TAG, "Connect to  Current Profile $vpnProfileUUID")
        checkForVpnProfileUpdate(context, vpnProfileUUID, openVPNAPIService, vpnConfig)
        // The profile is updated before starting, so each connect uses the latest server and
        // credentials.
        prepareStartProfile(START_PROFILE_BYUUID, context, openVPNAPIService, vpnProfileUUID)
    }

    override fun startProfile() {
        // Uses the stored UUID and requires the API service to be bound.
        startProfile(vpnProfileUUID, openVPNAPIService!!)
    }

    private fun startProfile(vpnProfileUUID: String, openVPNAPIService: IOpenVPNAPIService) {
        try {
            openVPNAPIService.startProfile(vpnProfileUUID)
        } catch (e: RemoteException) {
            // The failure is only logged; the caller gets no signal.
            Log.e(TAG, "cannot start vpn profile", e)
        }
    }

    private fun disconnect(openVPNAPIService: IOpenVPNAPIService) {
        Log.i(TAG, "Disconnect VPN")
        openVPNAPIService.disconnect()
    }

    private fun prepareStartProfile(
        requestCode: Int,
        context: Context,
        openVPNAPIService: IOpenVPNAPIService,
        vpnProfileUUID: String
    ) {
        // A null intent means VPN permission is already granted, so the profile starts right away.
        val intent: Intent? = openVPNAPIService.prepareVPNService()
        if (intent == null) {
            startProfile(vpnProfileUUID, openVPNAPIService)
        } else {
            // Requires the activity to be set.
            askForVpnPermission(activity!!, requestCode, openVPNAPIService, vpnProfileUUID)
        }
    }

    private fun askForVpnPermission(
        activity: Activity,
        requestCode: Int,
        openVPNAPIService: IOpenVPNAPIService,
        vpnProfileUUID: String
    ) {
        Log.i(TAG, "createVpnProfile")
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            // The profile is not started here. The activity receives the result under this request
            // code.
            activity.startActivityForResult(intent, requestCode)
        } else {
            startProfile(vpnProfileUUID, openVPNAPIService)
        }
    }

    /**
     * Always reports the message as handled. For "EXITING|msg", the listener first gets
     * DISCONNECTING, then disconnect() is sent to the service, then the listener gets
     * DISCONNECTED.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_UPDATE_STATE && msg.obj != null) {
            Log.i(TAG, "OpenVPN MI: -> ${msg.obj}")
            // Keeps the text before the first '|'. If there is no '|', the whole string is used.
            val extractedStatus = msg.obj.toString().split("|")[0]
            lastStatusMessage = extractedStatus
            vpnStatusListener?.updateStatus(parseStatusMessage(extractedStatus))
            if (extractedStatus == EXITING) {
                disconnect()
                vpnStatusListener?.updateStatus(ConnectionStatus.DISCONNECTED)
            }
        }
        return true
    }

    /**
     * Maps only exact matches. Any state not listed, including unknown ones, is reported as
     * CONNECTING.
     */
    private fun parseStatusMessage(msg: String): String {
        Log.i(TAG, "parseStatusMessage = $msg")
        return when {
            msg == CONNECTED -> {
                ConnectionStatus.CONNECTED
            }
            msg == EXITING -> {
                ConnectionStatus.DISCONNECTING
            }
            msg == NOPROCESS ||
                msg == NONETWORK ||
                msg == USER_VPN_PERMISSION_CANCELLED -> {
                ConnectionStatus.DISCONNECTED
            }
            else -> {
                ConnectionStatus.CONNECTING
            }
        }
    }

    // IVpnController overrides
    override fun connect(config: VpnConfig): Boolean {
        // Returns false only when the API service is not bound. True means the start was
        // requested, not that the tunnel is up.
        openVPNAPIService?.let {
            connect(context, it, vpnProfileUUID, config)
            return true
        }
        return false
    }

    override fun disconnect(): Boolean {
        openVPNAPIService?.let {
            disconnect(it)
            return true
        }
        return false
    }

    override fun getStatus(): String {
        // Reflects the last state received from any callback in the process, not a fresh query.
        return parseStatusMessage(lastStatusMessage)
    }

    override fun createVpnProfile(config: VpnConfig): Boolean {
        // Creates nothing new; it updates the existing profile by UUID and needs the API service
        // bound.
        checkForVpnProfileUpdate(
            context,
            vpnProfileUUID,
            openVPNAPIService!!,
            config
        )
        return true
    }
}
