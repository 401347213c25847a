/*
 * Turns the repository's Completable host write into a Single result.
 */
package com.brarilia.vpn.v2.launcher.process

import com.brarilia.vpn.v2.launcher.LauncherResult.UpdateHostResult
import com.brarilia.vpn.v2.launcher.UpdateHostFailureMapper
import com.brarilia.vpn.v2.repository.VpnRepository
import com.brarilia.vpn.v2.repository.vo.Host
import io.reactivex.Single

/**
 * Stores a changed host in the cache.
 */
class ProcessUpdateHost(private val vpnRepository: VpnRepository) {

    /**
     * toSingleDefault emits Success(host) only after the write completes; a throwing insert
     * becomes a Failure.
     */
    fun execute(host: Host): Single<UpdateHostResult> =
            vpnRepository.updateHost(host)
                    .toSingleDefault<UpdateHostResult>(UpdateHostResult.Success(host))
                    .onErrorReturn { UpdateHostFailureMapper(it) }
}
