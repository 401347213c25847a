package com.brarilia.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.brarilia.vpn.service.BrariliaOpenVpnService
import de.blinkt.openvpn.core.OpenVPNService
import android.graphics.Typeface
import androidx.work.Configuration
import com.brarilia.wglib.WireguardConnectionHandler
import dagger.android.DispatchingAndroidInjector

/**
 * The application: one instance for the whole process, reached through the companion.
 */
class BrariliaVPNApplication : android.app.Application(), Configuration.Provider {

    lateinit var activityInjector: DispatchingAndroidInjector<Activity>

    override fun onCreate() {
        super.onCreate()
        instance = this
        WireguardConnectionHandler.init(this)
    }

    /** Stops the VPN connection that BrariliaOpenVpnService runs. */
    fun disconnectVpn(context: Context) {
        val appContext = context.applicationContext
        val intent = Intent(appContext, BrariliaOpenVpnService::class.java).setAction(OpenVPNService.START_SERVICE)
        appContext.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                (binder as? BrariliaOpenVpnService.LocalBinder)?.service?.stopVpn()
                appContext.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }, Context.BIND_AUTO_CREATE)
    }

    /** WorkManager starts on first use with this configuration (its AAR's start-up entry is not merged). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    enum class Fonts(private val file: String) {
        KIEVIT_COMP_PRO_BOOK("fonts/KievitCompPro-Book.ttf"),
        KIEVIT_COMP_PRO_LIGHT("fonts/KievitCompPro-Light.ttf"),
        KIEVIT_COMP_PRO("fonts/KievitCompPro.ttf"),
        KIEVIT_LIGHT("fonts/KievitWeb-Light.ttf");

        val typeface: Typeface by lazy { Typeface.createFromAsset(instance.assets, file) }
    }

    companion object {
        lateinit var instance: BrariliaVPNApplication
            private set

        fun instance(): BrariliaVPNApplication = instance

        fun getAppContext(): Context = instance.applicationContext

        fun getProductId(): String = BuildConfig.APPLICATION_ID
    }
}
