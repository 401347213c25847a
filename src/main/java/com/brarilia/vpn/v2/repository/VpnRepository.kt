/*
 * Reads from the VPN API first and writes each successful answer into its DAO. When the API call
 * or the cache write fails, onErrorResumeNext answers from the cache. The original error comes
 * back only when the cache query also fails or, for hosts, returns an empty list.
 */
package com.brarilia.vpn.v2.repository

import com.brarilia.vpn.util.TrafficController
import com.brarilia.vpn.v2.repository.local.db.HostsDao
import com.brarilia.vpn.v2.repository.local.db.LicenseDao
import com.brarilia.vpn.v2.repository.local.db.TrafficDao
import com.brarilia.vpn.v2.repository.remote.request.FetchHostsRequest
import com.brarilia.vpn.v2.repository.remote.request.FetchLicenseRequest
import com.brarilia.vpn.v2.repository.remote.request.FetchUserRequest
import com.brarilia.vpn.v2.repository.remote.retrofit.BrariliaService
import com.brarilia.vpn.v2.repository.vo.Host
import com.brarilia.vpn.v2.repository.vo.License
import com.brarilia.vpn.v2.repository.vo.Traffic
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Hosts, licence and traffic from the VPN API, cached in Room. When the API cannot be reached the
 * cached values are answered; with nothing cached the API's error is.
 */
class VpnRepository(private val brariliaService: BrariliaService,
                    private val hostsDao: HostsDao,
                    private val trafficDao: TrafficDao,
                    private val licenseDao: LicenseDao,
                    private val trafficController: TrafficController) {

    /**
     * Only hosts with type HOST_TYPE are cached and emitted. For example, an answer of three hosts
     * with types openvpn, wireguard and openvpn gives two. A null type is dropped too.
     */
    fun fetchHosts(request: FetchHostsRequest): Single<List<Host>> =
            brariliaService.fetchHosts(request.guid, request.lang, request.email)
                    .map { hosts -> hosts.filter { it.type == HOST_TYPE } }
                    .doOnSuccess { hostsDao.insertAllHosts(it) }
                    .onErrorResumeNext { error: Throwable ->
                        hostsDao.queryHosts(HOST_TYPE).flatMap { cached ->
                            if (cached.isEmpty()) Single.error(error) else Single.just(cached)
                        }
                    }

    /**
     * The error passed on is the API's, even when the cache query is what failed last.
     */
    fun fetchLicense(request: FetchLicenseRequest): Single<License> =
            brariliaService.fetchLicense(request.email, request.guid, request.featureEnabled, request.body)
                    .doOnSuccess { licenseDao.insertLicense(it) }
                    .onErrorResumeNext { error: Throwable -> licenseDao.getLicense().onErrorResumeNext(Single.error(error)) }

    /**
     * Traffic feeds both the cache and TrafficController.
     */
    fun fetchTraffic(request: FetchUserRequest): Single<Traffic> =
            brariliaService.fetchUserTraffic(request.guid, request.email)
                    .doOnSuccess {
                        // The insert comes first; if it throws, update() is skipped and the cached
                        // row is answered instead.
                        trafficDao.insertTraffic(it)
                        trafficController.update(it)
                    }
                    .onErrorResumeNext { error: Throwable -> trafficDao.getTraffic().onErrorResumeNext(Single.error(error)) }

    /**
     * fromAction defers the insert until subscription, so nothing is written if the Completable is
     * never subscribed.
     */
    fun updateHost(host: Host): Completable = Completable.fromAction { hostsDao.insertHost(host) }

    companion object {
        /** The engine the hosts of this screen serve. */
        const val HOST_TYPE = "openvpn"
    }
}
