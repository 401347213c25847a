package com.brarilia.stubs.server;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The WireGuard config server's area of the stand-in: {@code POST /v1/wg/auth} with
 * {"device_id", "pubkey"} answers a one-element array holding the client's tunnel addresses, DNS and
 * this server's peer (its own key, the host the client used, port, keepalive). Each public key keeps
 * the addresses it was given first.
 */
public final class WireGuardApi {
    private static final int WIREGUARD_PORT = 51820;
    private static final int HANDSHAKE_TTL = 25;

    private final String serverPublicKey;
    private final Map<String, Integer> hostNumbers = new LinkedHashMap<>();

    private WireGuardApi() {
        // The key is random bytes, and no private key is kept to match it, so unlike a real
        // WireGuard server's key, no client could complete a handshake with this peer.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        serverPublicKey = Base64.getEncoder().encodeToString(key);
    }

    public static void register(BackendServer server) {
        WireGuardApi api = new WireGuardApi();
        server.route("POST", "/v1/wg/auth", api::auth);
    }

    private synchronized BackendServer.Response auth(BackendServer.Request request) throws Exception {
        JSONObject body = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
        String deviceId = body.optString("device_id");
        String publicKey = body.optString("pubkey");
        if (deviceId.isEmpty()) return error(400, "device_id missing");
        if (!isKey(publicKey)) return error(400, "pubkey is not a base64 Curve25519 key");
        Integer host = hostNumbers.get(publicKey);
        if (host == null) {
            host = hostNumbers.size() + 2;
            if (host > 254) return error(503, "address pool exhausted");
            hostNumbers.put(publicKey, host);
        }
        String hostHeader = request.header("Host");
        String serverName = hostHeader == null ? "localhost" : hostHeader.replaceFirst(":\\d+$", "");
        JSONObject config = new JSONObject()
                .put("client_ipv4", "10.64.0." + host)
                .put("netmask_ipv4", "32")
                .put("dns_ipv4", "10.64.0.1")
                .put("client_ipv6", "fd00:64::" + Integer.toHexString(host))
                .put("netmask_ipv6", "128")
                .put("dns_ipv6", "fd00:64::1")
                .put("pubkey", serverPublicKey)
                .put("server", serverName)
                .put("port", String.valueOf(WIREGUARD_PORT))
                .put("handshake_ttl", String.valueOf(HANDSHAKE_TTL));
        return new BackendServer.Response(200, new JSONArray().put(config).toString());
    }

    private static boolean isKey(String base64) {
        try {
            return Base64.getDecoder().decode(base64).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static BackendServer.Response error(int status, String message) throws Exception {
        return new BackendServer.Response(status, new JSONObject().put("error", message).toString());
    }
}
