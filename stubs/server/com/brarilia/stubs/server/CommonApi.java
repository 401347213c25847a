package com.brarilia.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the older device API used by the common library (under "v2/" and "android/v2/"):
 * device-id upload, GCM token registration, and the licence endpoints, which always refuse.
 * Devices are known by the server id their access token names; the state lives in memory.
 */
public final class CommonApi {

    private final Map<String, String> brariliaIds = new ConcurrentHashMap<>();
    private final Map<String, String> gcmIds = new ConcurrentHashMap<>();
    private final AtomicInteger refusals = new AtomicInteger();

    public static CommonApi register(BackendServer server) {
        CommonApi api = new CommonApi();
        server.route("PUT", "/v2/devices/([^/]+)", api::updateUid);
        server.route("PUT", "/v2/devices/([^/]+)/gcm", api::updateGcmId);
        server.route("GET", "/v2/licenses(/[^/]*)?/?", api::refuse);
        server.route("POST", "/v2/licenses", api::refuse);
        server.route("GET", "/v2/apps/.*", api::refuse);
        server.route("POST", "/android/v2/processWalletSubscription", api::refuse);
        return api;
    }

    /** The brarilia id the device last uploaded, or null. */
    public String brariliaIdOf(String serverDeviceId) {
        return brariliaIds.get(serverDeviceId);
    }

    /** The GCM token the device last registered, or null. */
    public String gcmIdOf(String serverDeviceId) {
        return gcmIds.get(serverDeviceId);
    }

    private BackendServer.Response updateUid(BackendServer.Request request) {
        String deviceId = request.match.group(1);
        BackendServer.Response denied = checkToken(request, deviceId);
        if (denied != null) return denied;
        String brariliaId = field(request.body, "brariliaId");
        if (brariliaId == null || brariliaId.isEmpty()) return error(422, "missing_brarilia_id");
        brariliaIds.put(deviceId, brariliaId);
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceId", deviceId);
        answer.addProperty("brariliaId", brariliaId);
        return new BackendServer.Response(200, answer.toString());
    }

    private BackendServer.Response updateGcmId(BackendServer.Request request) {
        String deviceId = request.match.group(1);
        BackendServer.Response denied = checkToken(request, deviceId);
        if (denied != null) return denied;
        String gcmId = field(request.body, "gcmId");
        if (gcmId == null || gcmId.isEmpty()) return error(422, "missing_gcm_id");
        gcmIds.put(deviceId, gcmId);
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceId", deviceId);
        answer.addProperty("gcmId", gcmId);
        return new BackendServer.Response(200, answer.toString());
    }

    /** How many licence calls were refused. */
    public int refusals() {
        return refusals.get();
    }

    /** The licence server part of the stand-in: every call is refused. */
    private BackendServer.Response refuse(BackendServer.Request request) {
        refusals.incrementAndGet();
        return error(403, "licensing_unavailable");
    }

    /** Token form: "serverDeviceId.seconds.sha256(serverDeviceId.seconds)"; it must name the device. */
    private static BackendServer.Response checkToken(BackendServer.Request request, String deviceId) {
        String token = request.query.get("access_token");
        if (token == null) return error(401, "missing_token");
        int last = token.lastIndexOf('.');
        int first = last < 0 ? -1 : token.lastIndexOf('.', last - 1);
        if (first <= 0) return error(401, "invalid_token");
        String body = token.substring(0, last);
        if (!sha256(body).equals(token.substring(last + 1))) return error(401, "invalid_token");
        if (!token.substring(0, first).equals(deviceId)) return error(403, "token_for_other_device");
        return null;
    }

    private static String field(String json, String name) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BackendServer.Response error(int status, String code) {
        return new BackendServer.Response(status, "{\"errors\":[{\"status\":\"" + status + "\",\"code\":\"" + code + "\"}]}");
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
