package com.brarilia.common.authentication.oauth2.model

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * A request's result to wait for on a worker thread: [get] returns the response or throws an
 * ExecutionException whose cause is the VolleyError.
 */
class NetworkResultFuture : NetworkResultListener {

    private val result = CompletableFuture<JSONObject>()

    override fun executeOnSuccess(response: JSONObject) {
        result.complete(response)
    }

    override fun executeOnError(error: VolleyError) {
        result.completeExceptionally(error)
    }

    @Throws(InterruptedException::class, ExecutionException::class, java.util.concurrent.TimeoutException::class)
    fun get(timeout: Long, unit: TimeUnit): JSONObject = result.get(timeout, unit)
}
