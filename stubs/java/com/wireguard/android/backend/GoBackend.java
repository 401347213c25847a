/*
 * Stand-in for the WireGuard tunnel device of com.wireguard.android:tunnel (its GoBackend drives a
 * native library built for Android, which cannot load on a JVM). The build drops the library's
 * GoBackend classes for this one; the library's Config, Interface, Peer, KeyPair, Tunnel and Backend
 * are used as served. A tunnel goes up when the VPN permission is granted and each peer's endpoint
 * resolves; no packets flow.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;
import java.util.Collections;
import java.util.Set;

/** The userspace WireGuard backend: one tunnel up at a time, in this app's VPN service. */
public final class GoBackend implements Backend {
    private static AlwaysOnCallback alwaysOnCallback;
    private final Context context;
    private Config currentConfig;
    private Tunnel currentTunnel;

    public GoBackend(Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(AlwaysOnCallback callback) {
        alwaysOnCallback = callback;
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
    }

    @Override
    public Tunnel.State getState(Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Override
    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State originalState = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = originalState == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == originalState && tunnel == currentTunnel && config == currentConfig) return originalState;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (android.net.VpnService.prepare(context) != null) throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            for (Peer peer : config.getPeers()) {
                InetEndpoint endpoint = peer.getEndpoint().orElse(null);
                if (endpoint != null && !endpoint.getResolved().isPresent()) {
                    throw new BackendException(BackendException.Reason.DNS_RESOLUTION_FAILURE, endpoint.getHost());
                }
            }
            Tunnel previous = currentTunnel;
            if (previous != null && previous != tunnel) {
                currentTunnel = null;
                previous.onStateChange(Tunnel.State.DOWN);
            }
            currentTunnel = tunnel;
            currentConfig = config;
        } else if (tunnel == currentTunnel) {
            currentTunnel = null;
            currentConfig = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    /** The Android VPN service the tunnel runs in. */
    public static class VpnService extends android.net.VpnService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent == null && alwaysOnCallback != null) alwaysOnCallback.alwaysOnTriggered();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
