/*
 * Wraps the repository's traffic fetch so callers get a Success or Failure result, not a Single
 * error.
 */
package com.brarilia.vpn.v2.launcher.process

import com.brarilia.vpn.v2.launcher.LauncherResult.SyncTrafficResult
import com.brarilia.vpn.v2.launcher.SyncTrafficFailureMapper
import com.brarilia.vpn.v2.repository.VpnRepository
import com.brarilia.vpn.v2.repository.remote.request.FetchUserRequest
import io.reactivex.Single

/**
 * Syncs the user's traffic with the VPN API.
 */
class ProcessSyncTraffic(private val vpnRepository: VpnRepository) {

    /**
     * A successful API answer has already been cached and handed to the traffic controller.
     */
    fun execute(request: FetchUserRequest): Single<SyncTrafficResult> =
            vpnRepository.fetchTraffic(request)
                    .map<SyncTrafficResult> { SyncTrafficResult.Success(it) }
                    .onErrorReturn { SyncTrafficFailureMapper(it) }
}
