/*
 * Bundles the launcher use cases, filled in by a generated Dagger component, with a status check
 * of the VPN engine. Callers subscribe to the Single each use case returns and receive a result
 * object on both success and failure.
 */
package com.brarilia.vpn.v2.launcher

import android.app.Application
import com.brarilia.vpn.util.VpnUtil
import com.brarilia.vpn.v2.di.DaggerActionProcessorHolderComponent
import com.brarilia.vpn.v2.launcher.LauncherResult.SyncConnectionStatusResult
import com.brarilia.vpn.v2.launcher.process.ProcessSyncLicense
import com.brarilia.vpn.v2.launcher.process.ProcessSyncRegions
import com.brarilia.vpn.v2.launcher.process.ProcessSyncTraffic
import com.brarilia.vpn.v2.launcher.process.ProcessUpdateHost
import io.reactivex.Single

/**
 * Holds the launcher use cases, which DaggerActionProcessorHolderComponent injects.
 */
class ActionProcessorHolder(application: Application) {

    lateinit var syncLicense: ProcessSyncLicense

    lateinit var syncRegions: ProcessSyncRegions

    lateinit var syncTraffic: ProcessSyncTraffic

    lateinit var updateHost: ProcessUpdateHost

    /**
     * This must run before any field is read; reading a lateinit field that is still unset throws.
     */
    init {
        DaggerActionProcessorHolderComponent.builder().application(application).build().inject(this)
    }

    /** The status of the VPN engine, as the screen shows it. */
    fun syncConnectionStatus(): Single<SyncConnectionStatusResult> =
            Single.fromCallable<SyncConnectionStatusResult> { SyncConnectionStatusResult.Success(VpnUtil.getAppStatus()) }
                    .onErrorReturn { SyncConnectionStatusFailureMapper(it) }
}
