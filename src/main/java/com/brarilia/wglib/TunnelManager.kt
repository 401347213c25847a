/*
 * Keeps tunnels by name in creation order and sets their state through the Backend synchronously.
 * Each result comes back as an already completed or already failed CompletionStage.
 * ObservableTunnel's setStateAsync and delete call the internal methods here, which update both
 * the backend and the tunnel's state field.
 */
package com.brarilia.wglib

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/**
 * The app's WireGuard tunnels by name, brought up and down through the backend.
 */
class TunnelManager(private val backend: Backend) {

    private val tunnelMap = LinkedHashMap<String, ObservableTunnel>()

    /**
     * Each read returns a new copy, so later creates and deletes do not change a map already
     * handed out.
     */
    val tunnels: CompletionStage<Map<String, ObservableTunnel>>
        get() = CompletableFuture.completedFuture(LinkedHashMap(tunnelMap))

    fun create(name: String, config: Config?): CompletionStage<ObservableTunnel> {
        // An invalid name, an existing name, then a missing config each fail with
        // IllegalArgumentException, and the map is left untouched.
        if (Tunnel.isNameInvalid(name)) return failed(IllegalArgumentException("Invalid tunnel name $name"))
        if (tunnelMap.containsKey(name)) return failed(IllegalArgumentException("Tunnel $name already exists"))
        if (config == null) return failed(IllegalArgumentException("Tunnel $name has no config"))
        // A new tunnel starts DOWN, and nothing reaches the backend until its state is set.
        val tunnel = ObservableTunnel(this, name, config, Tunnel.State.DOWN)
        tunnelMap[name] = tunnel
        return CompletableFuture.completedFuture(tunnel)
    }

    internal fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): CompletionStage<Tunnel.State> =
        try {
            val newState = backend.setState(tunnel, state, tunnel.config)
            tunnel.onStateChange(newState)
            CompletableFuture.completedFuture(newState)
        } catch (e: Exception) {
            // On failure the tunnel takes whatever state the backend now reports before the error
            // is returned.
            tunnel.onStateChange(backend.getState(tunnel))
            failed(e)
        }

    internal fun delete(tunnel: ObservableTunnel): CompletionStage<Void?> =
        try {
            // Only an UP tunnel is brought down first; if that throws, the tunnel stays in the
            // map.
            if (tunnel.state == Tunnel.State.UP) backend.setState(tunnel, Tunnel.State.DOWN, null)
            tunnelMap.remove(tunnel.name)
            tunnel.onStateChange(Tunnel.State.DOWN)
            CompletableFuture.completedFuture(null)
        } catch (e: Exception) {
            failed(e)
        }

    private fun <T> failed(e: Throwable): CompletionStage<T> =
        CompletableFuture<T>().apply { completeExceptionally(e) }
}
