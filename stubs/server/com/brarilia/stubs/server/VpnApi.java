package com.brarilia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The VPN API area of the stand-in server (the v2 main screen's BrariliaService): the hosts (regions)
 * from an in-memory list, each user's traffic, and the licence endpoint, which always refuses.
 */
public final class VpnApi {

    /** One host as the API sends it. */
    public static final class Host {
        public final String host;
        public final String id;
        public final String name;
        public final String port;
        public final String protocol;
        public final String uuid = null;
        public final String type;

        public Host(String host, String id, String name, String port, String protocol, String type) {
            this.host = host;
            this.id = id;
            this.name = name;
            this.port = port;
            this.protocol = protocol;
            this.type = type;
        }
    }

    /** Free plan's traffic allowance, bytes. */
    public static final long FREE_LIMIT = 500L * 1024 * 1024;

    private static final Gson GSON = new Gson();

    /** The hosts the API offers; tests may change the list. */
    public final List<Host> hosts = new ArrayList<>();
    /** Bytes used per user guid ("" for a user without an account). */
    public final Map<String, Long> used = new LinkedHashMap<>();

    /** The hosts stand on loopback addresses, so the engine stand-in resolves them without a network. */
    private VpnApi() {
        hosts.add(new Host("127.0.0.2", "de1", "Germany", "1194", "udp", "openvpn"));
        hosts.add(new Host("127.0.0.3", "nl1", "Netherlands", "1194", "udp", "openvpn"));
        hosts.add(new Host("127.0.0.4", "us1", "United States", "443", "tcp", "openvpn"));
        hosts.add(new Host("127.0.0.5", "de2", "Germany (WireGuard)", "51820", "udp", "wireguard"));
    }

    public static VpnApi register(BackendServer server) {
        VpnApi api = new VpnApi();
        server.route("GET", "/v2/hosts", api::hosts);
        server.route("POST", "/v2/license", api::license);
        server.route("GET", "/v2/traffic", api::traffic);
        return api;
    }

    private BackendServer.Response hosts(BackendServer.Request request) {
        synchronized (hosts) {
            return new BackendServer.Response(200, GSON.toJson(hosts));
        }
    }

    private BackendServer.Response license(BackendServer.Request request) {
        return error(403, "license_refused");
    }

    private BackendServer.Response traffic(BackendServer.Request request) {
        String guid = request.query.getOrDefault("guid", "");
        JsonObject traffic = new JsonObject();
        traffic.addProperty("id", 1);
        traffic.addProperty("grace_period", 0);
        traffic.addProperty("limit", FREE_LIMIT);
        synchronized (used) {
            traffic.addProperty("used", used.getOrDefault(guid, 0L));
        }
        return new BackendServer.Response(200, traffic.toString());
    }

    private static BackendServer.Response error(int status, String code) {
        return new BackendServer.Response(status, "{\"error\":\"" + code + "\"}");
    }
}
