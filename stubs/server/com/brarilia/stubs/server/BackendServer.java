package com.brarilia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's own servers (account/OAuth API, Connect REST API, VPN API, licence and ping
 * endpoints): a small HTTP server on loopback. Each area of the API registers its routes in
 * {@link #standIn()}; answers are computed from the request and the areas' in-memory state.
 */
public final class BackendServer {

    /** One route's work; null when the request is not this area's, and the next matching route answers. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** What the client sent. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;
        public final Matcher match;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, String body, Matcher match) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.match = match;
        }

        /** A header by name, case-insensitive. */
        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    /** What the server answers. */
    public static final class Response {
        public final int status;
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final List<String> cookies = new ArrayList<>();

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** One Set-Cookie header (a response may set several). */
        public Response cookie(String setCookie) {
            cookies.add(setCookie);
            return this;
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    /** The server with every area's routes. */
    public static BackendServer standIn() {
        BackendServer server = new BackendServer();
        VpnApi.register(server);
        MixpanelApi.register(server);
        WireGuardApi.register(server);
        CommonApi.register(server);
        ConnectApi.register(server);
        UnifiedApi.register(server);
        SsoLoginPages.register(server, OAuthApi.register(server));
        CampaignPages.register(server);
        return server;
    }

    /** Adds a route; {@code pathRegex} must match the whole path. */
    public BackendServer route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
        return this;
    }

    /** Starts on a free loopback port and returns the base URL, ending with "/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (Exception e) {
            response = new Response(500, "{\"error\":\"server_error\",\"error_description\":\"" + e + "\"}");
        }
        byte[] bytes = response.body == null ? new byte[0] : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        for (Map.Entry<String, String> h : response.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        for (String cookie : response.cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Response dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = read(exchange.getRequestBody());
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (route.method.equals(method) && m.matches()) {
                Map<String, String> headers = new LinkedHashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
                Response response = route.handler.handle(new Request(method, path, query(exchange.getRequestURI().getRawQuery()), headers, body, m));
                if (response != null) return response;
            }
        }
        return new Response(404, "{\"errors\":[{\"status\":\"404\",\"code\":\"not_found\",\"title\":\"" + method + " " + path + "\"}]}");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
