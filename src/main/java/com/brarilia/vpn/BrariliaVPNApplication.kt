/*
 * onCreate sets up the process-wide pieces: the secure database, the settings, the dependency
 * graph, activity injection, the WireGuard handler, the connect client, WorkManager and two
 * scheduled jobs. The companion instance is assigned first, because the accessors and Fonts read
 * it. disconnectVpn works apart from that set-up: it binds to both VPN service classes and stops
 * whichever answers first. Injector attaches injection to the main activity and its fragments as
 * they are created.
 */
package com.brarilia.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import com.brarilia.vpn.service.BrariliaOpenVpnService
import com.brarilia.vpn.service.TryRegisterNetworkChangeService
import com.brarilia.common.backend.Backend
import com.brarilia.common.database.SecureDB
import com.brarilia.common.database.Settings
import com.brarilia.common.id.HardwareIdentifiers
import com.brarilia.connect.ConnectClient
import com.brarilia.vpn.ui.sso.VpnSsoWebActivity
import com.brarilia.vpn.util.auth.OauthInit
import android.graphics.Typeface
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.brarilia.vpn.v2.di.DaggerAppComponent
import com.brarilia.vpn.v2.di.Injectable
import com.brarilia.vpn.v2.ui.main.MainActivityNew
import dagger.android.AndroidInjection
import dagger.android.AndroidInjector
import androidx.work.Configuration
import androidx.work.WorkManager
import com.brarilia.vpn.controller.mixpanel.ActivePingMixpanelWorker.Companion as ActivePingMixpanel // the Java field, not its class
import com.brarilia.wglib.WireguardConnectionHandler
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.Task
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasActivityInjector
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import timber.log.Timber

/**
 * The application: one instance for the whole process, reached through the companion.
 */
class BrariliaVPNApplication : android.app.Application(), HasActivityInjector, Configuration.Provider {

    /**
     * lateinit: activityInjector() throws UninitializedPropertyAccessException if it is called
     * before this field is assigned.
     */
    lateinit var activityInjector: DispatchingAndroidInjector<Activity>

    override fun activityInjector(): AndroidInjector<Activity> = activityInjector

    override fun onCreate() {
        super.onCreate()
        // This comes first because the lateinit companion instance is read by getAppContext(),
        // instance() and Fonts.typeface, and those throw until it is set.
        instance = this
        SecureDB.init(this, null)
        Settings.setGcmSenderId(getString(R.string.gcm_sender_id))
        DaggerAppComponent.builder().application(this).build().inject(this)
        // Injector is a single object, so registering it once covers every activity created
        // afterwards in this process.
        registerActivityLifecycleCallbacks(Injector)
        WireguardConnectionHandler.init(this)
        ConnectClient.init(this, Backend.CONNECT_URL, OauthInit.PARTNER, VpnSsoWebActivity.CLIENT_ID, OauthInit.CLIENT_SECRET,
                BuildConfig.APPLICATION_ID, OauthInit.APP_ACRONYM, HardwareIdentifiers.getId(this, HardwareIdentifiers.ID_TYPE.BRARILIA))
        WorkManager.getInstance(this) // starts WorkManager, so the heartbeat's getInstance() finds it
        ActivePingMixpanel.schedulePeriodicJob()
        // A one-off task that may run anywhere from 0 to 30 seconds after scheduling, and only on
        // an unmetered network. It is scheduled again on each process start.
        GcmNetworkManager.getInstance(this).schedule(OneoffTask.Builder().setService(TryRegisterNetworkChangeService::class.java)
                .setTag(TryRegisterNetworkChangeService.WIFI_CONNECTED_TASK_TAG).setExecutionWindow(0, 30)
                .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED).build())
    }

    /**
     * Stops the running VPN connection through the binder of the engine service that runs it: the
     * app's BrariliaOpenVpnService or the engine's own OpenVPNService (which the main screen starts).
     */
    fun disconnectVpn(context: Context) {
        // Binding and unbinding go through this one application context, since unbindService must
        // be called on the context that bound.
        val appContext = context.applicationContext
        // This flag is shared by both connections. Once one service has stopped the VPN, a later
        // onServiceConnected only unbinds. Both callbacks run on the main thread, so they never
        // interleave.
        var stopped = false
        for (service in listOf(BrariliaOpenVpnService::class.java, OpenVPNService::class.java)) {
            val intent = Intent(appContext, service).setAction(OpenVPNService.START_SERVICE)
            // Flags 0 means the service is not created: onServiceConnected fires only for a
            // service that is running, or that starts later.
            appContext.bindService(intent, object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    try {
                        // A LocalBinder is the in-process BrariliaOpenVpnService, which is called
                        // directly. stopped is set even if its service is null.
                        if (!stopped && binder is BrariliaOpenVpnService.LocalBinder) {
                            stopped = true
                            binder.service?.stopVpn()
                        } else if (!stopped && binder != null) {
                            // Any other binder goes through the engine's AIDL interface. stopped
                            // turns true only when stopVPN(false) returns true, so a false or null
                            // result leaves the other service free to try.
                            stopped = IOpenVPNServiceInternal.Stub.asInterface(binder)?.stopVPN(false) == true
                        }
                    } catch (e: RemoteException) {
                        Timber.w(e, "VPN not stopped")
                    }
                    // Each connection unbinds after its single callback, whatever the outcome
                    // above.
                    appContext.unbindService(this)
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                }
            }, 0)
        }
    }

    /**
     * Injects MainActivityNew, and its [Injectable] fragments through its fragment injector.
     */
    private object Injector : ActivityLifecycleCallbacks {
        /**
         * Only MainActivityNew is injected; every other activity passes through untouched.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is MainActivityNew) {
                AndroidInjection.inject(activity)
                // The activity is injected first because fragmentInjector is read from it below.
                // Passing true makes the callbacks recursive, so fragments in child fragment
                // managers are injected as well.
                activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
                        if (f is Injectable) {
                            activity.fragmentInjector.inject(f)
                        }
                    }
                }, true)
            }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** WorkManager starts in onCreate with this configuration (its AAR's start-up entry is not merged). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    enum class Fonts(private val file: String) {
        KIEVIT_COMP_PRO_BOOK("fonts/KievitCompPro-Book.ttf"),
        KIEVIT_COMP_PRO_LIGHT("fonts/KievitCompPro-Light.ttf"),
        KIEVIT_COMP_PRO("fonts/KievitCompPro.ttf"),
        KIEVIT_LIGHT("fonts/KievitWeb-Light.ttf");

        // lazy is synchronized by default, so each font is loaded from assets once and then
        // reused. It needs onCreate to have set instance.
        val typeface: Typeface by lazy { Typeface.createFromAsset(instance.assets, file) }
    }

    companion object {
        lateinit var instance: BrariliaVPNApplication
            private set

        /**
         * Java-style accessor for the same object; it throws if onCreate has not run yet.
         */
        fun instance(): BrariliaVPNApplication = instance

        fun getAppContext(): Context = instance.applicationContext

        /**
         * The product id is simply the build's application id.
         */
        fun getProductId(): String = BuildConfig.APPLICATION_ID
    }
}
