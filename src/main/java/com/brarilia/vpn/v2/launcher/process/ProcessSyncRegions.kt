/*
 * Wraps the repository's host fetch so callers get a Success or Failure result, not a Single
 * error.
 */
package com.brarilia.vpn.v2.launcher.process

import com.brarilia.vpn.v2.launcher.LauncherResult.SyncRegionsResult
import com.brarilia.vpn.v2.launcher.SyncRegionsFailureMapper
import com.brarilia.vpn.v2.repository.VpnRepository
import com.brarilia.vpn.v2.repository.remote.request.FetchHostsRequest
import io.reactivex.Single

/**
 * Syncs the hosts (regions) with the VPN API.
 */
class ProcessSyncRegions(private val vpnRepository: VpnRepository) {

    /**
     * The list is already filtered by host type and may come from the cache.
     */
    fun execute(request: FetchHostsRequest): Single<SyncRegionsResult> =
            vpnRepository.fetchHosts(request)
                    .map<SyncRegionsResult> { SyncRegionsResult.Success(it) }
                    .onErrorReturn { SyncRegionsFailureMapper(it) }
}
