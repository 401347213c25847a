/*
 * Holds one GoBackend and a TunnelManager over it for the process; both stay null until init runs.
 */
package com.brarilia.wglib

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/**
 * The WireGuard backend and the tunnel manager of the running application, set up by [init].
 */
object WireguardConnectionHandler {

    private var backend: Backend? = null

    var tunnelManager: TunnelManager? = null
        private set

    /**
     * Before init, this is a stage that has already failed with IllegalStateException.
     */
    val backendAsync: CompletionStage<Backend>
        get() = backend?.let { CompletableFuture.completedFuture(it) }
            ?: CompletableFuture<Backend>().apply { completeExceptionally(IllegalStateException("WireGuard is not set up")) }

    /**
     * Each call makes a new backend and manager, replacing any set before.
     */
    fun init(context: Context) {
        val goBackend = GoBackend(context.applicationContext)
        backend = goBackend
        tunnelManager = TunnelManager(goBackend)
    }
}
