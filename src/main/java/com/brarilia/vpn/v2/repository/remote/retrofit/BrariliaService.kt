/*
 * Retrofit interface of the VPN API. Paths are relative to the client's base URL, and each @Query
 * value is appended as a URL parameter.
 */
package com.brarilia.vpn.v2.repository.remote.retrofit

import com.brarilia.vpn.v2.repository.vo.Host
import com.brarilia.vpn.v2.repository.vo.License
import com.brarilia.vpn.v2.repository.vo.Traffic
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The VPN API.
 */
interface BrariliaService {

    /**
     * Returns every host type; VpnRepository filters them.
     */
    @GET("hosts")
    fun fetchHosts(@Query("guid") guid: String, @Query("lang") lang: String, @Query("email") email: String): Single<List<Host>>

    /**
     * featureEnabled is sent as the query text true or false; the body is serialized by the
     * configured converter.
     */
    @POST("license")
    fun fetchLicense(@Query("email") email: String, @Query("guid") guid: String, @Query("feature") featureEnabled: Boolean,
                     @Body body: FetchLicenseBody): Single<License>

    /**
     * One traffic record for the given user.
     */
    @GET("traffic")
    fun fetchUserTraffic(@Query("guid") guid: String, @Query("email") email: String): Single<Traffic>
}
