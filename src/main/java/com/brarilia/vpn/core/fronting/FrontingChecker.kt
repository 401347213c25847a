package com.brarilia.vpn.core.fronting

import android.content.Context
import com.brarilia.common.backend.Backend
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tells whether the backend can be reached from this network: any HTTP answer from the REST
 * backend counts, a failed connection or a timeout does not. Blocking: call it off the main thread.
 */
class FrontingChecker private constructor() {

    fun isReachable(context: Context): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(Backend.REST_BACKEND_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "HEAD"
            connection.responseCode
            true
        } catch (e: IOException) {
            Timber.d(e, "backend not reachable")
            false
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 5000
        private val instance = FrontingChecker()

        @JvmStatic
        fun getInstance(): FrontingChecker = instance
    }
}
