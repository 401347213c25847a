/*
 * Wraps the repository's licence fetch so callers get a Success or Failure result, not a Single
 * error.
 */
package com.brarilia.vpn.v2.launcher.process

import com.brarilia.vpn.v2.launcher.LauncherResult.SyncLicenseResult
import com.brarilia.vpn.v2.launcher.SyncLicenseFailureMapper
import com.brarilia.vpn.v2.repository.VpnRepository
import com.brarilia.vpn.v2.repository.remote.request.FetchLicenseRequest
import io.reactivex.Single

/**
 * Syncs the licence with the VPN API.
 */
class ProcessSyncLicense(private val vpnRepository: VpnRepository) {

    /**
     * map and onErrorReturn run only once the Single is subscribed; nothing is fetched when
     * execute() is called.
     */
    fun execute(request: FetchLicenseRequest): Single<SyncLicenseResult> =
            vpnRepository.fetchLicense(request)
                    .map<SyncLicenseResult> { SyncLicenseResult.Success(it) }
                    .onErrorReturn { SyncLicenseFailureMapper(it) }
}
