package com.brarilia.wglib

import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CompletionStage

/**
 * A named tunnel with its config, kept by the [TunnelManager]; its state follows the backend.
 */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    private val name: String,
    var config: Config,
    var state: Tunnel.State
) : Tunnel {

    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    fun setStateAsync(state: Tunnel.State): CompletionStage<Tunnel.State> =
        manager.setTunnelState(this, state)

    fun delete(): CompletionStage<Void?> = manager.delete(this)
}
