/*
 * OkHttp interceptor that stops requests when the device reports no network and returns a
 * synthetic JSON error response instead. The permission check runs once, at construction.
 */
package com.brarilia.connect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Process
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

internal class ConnectivityInterceptor(appContext: Context) : Interceptor {
    private val connectivityManager: ConnectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val canCheck: Boolean

    init {
        val hasPermission = appContext.checkPermission(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Process.myPid(),
            Process.myUid()
        )

        // canCheck is false when ACCESS_NETWORK_STATE is denied, because reading the network state
        // needs that permission. In that case every request passes through unchecked.
        canCheck = hasPermission == PackageManager.PERMISSION_GRANTED
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request only stops when the check can run and finds no network.
        if (!canCheck || hasInternet()) {
            return chain.proceed(request)
        }

        return buildNoConnectionResponse(request)
    }

    private fun hasInternet(): Boolean {
        val info = connectivityManager.activeNetworkInfo
        // A null activeNetworkInfo means there is no active network, so it counts as offline.
        return info != null && info.isConnectedOrConnecting
    }

    private fun buildNoConnectionResponse(request: Request): Response {
        // The response carries the original request and ERROR_NO_INTERNET_CONNECTION as its
        // status. Callers therefore get a reply instead of an IOException.
        return Response.Builder()
            .protocol(Protocol.HTTP_1_1)
            .code(ConnectClient.ERROR_NO_INTERNET_CONNECTION)
            .message("Requires internet connection")
            .body(
                ResponseBody.create(
                    "application/json".toMediaTypeOrNull(),
                    """
                    {
                        "error": "",
                        "error_description": "This request needs internet connection to proceed. Check device's internet access!"
                    }
                    """.trimIndent()
                )
            )
            .request(request)
            .build()
    }
}
