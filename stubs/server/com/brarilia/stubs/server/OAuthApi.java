package com.brarilia.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the account (OAuth) API that com.brarilia.oauth2 calls under Backend.REST_BACKEND_URL:
 * tokens, users, devices, app instances and events, kept in memory. Refresh tokens are JWTs whose
 * body holds the creation time "cat" in seconds (standard Base64, as the client decodes it). Trial
 * and purchase endpoints always refuse. A password sign-in on a device the account has not used yet,
 * or a Facebook or Google one to an account that token made earlier, takes a one-time code sent to
 * the account's phone (see {@link #sentCode}), unless the request carries a trusted token given to
 * the account.
 */
public final class OAuthApi {

    private static final String V2 = "/v2/";
    private static final long ACCESS_TOKEN_SECONDS = 3600;
    private static final long REFRESH_TOKEN_MILLIS = TimeUnit.DAYS.toMillis(60);
    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList("en", "de", "fr", "es", "it", "nl", "pt", "ro"));

    /** A token's holder: the user and device it speaks for. */
    private static final class Session {
        String userId;
        String deviceId;
        String accessToken;
        String refreshToken;
    }

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> appInstances = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> socialUsers = new LinkedHashMap<>();
    private final Map<String, String> loginCodes = new LinkedHashMap<>();
    private final Map<String, Session> temporaryTokens = new LinkedHashMap<>();
    private final Map<String, Session> accessTokens = new LinkedHashMap<>();
    private final Map<String, Session> refreshTokens = new LinkedHashMap<>();
    private final Set<String> knownDevices = new HashSet<>();
    private final Map<String, String> sentCodes = new LinkedHashMap<>();
    private final Map<String, String> trustedTokens = new LinkedHashMap<>();
    private int events;

    /** Adds the account API's routes to the server. */
    public static OAuthApi register(BackendServer server) {
        OAuthApi api = new OAuthApi();
        server.route("POST", V2 + "oauth/token", api::token)
                .route("POST", V2 + "oauth/revoke", api::revoke)
                .route("POST", V2 + "users", api::createUser)
                .route("GET", V2 + "users/me", r -> api.withSession(r, s -> new BackendServer.Response(200, document(api.users.get(s.userId)))))
                .route("PATCH", V2 + "users/me", api::updateMe)
                .route("POST", V2 + "devices", api::createDevice)
                .route("GET", V2 + "devices/me", r -> api.withSession(r, s -> new BackendServer.Response(200, document(api.devices.get(s.deviceId)))))
                .route("PATCH", V2 + "devices/([^/]+)", api::updateDevice)
                .route("POST", V2 + "app-instances", api::createAppInstance)
                .route("GET", V2 + "app-instances", api::listAppInstances)
                .route("PATCH", V2 + "app-instances/([^/]+)", api::updateAppInstance)
                .route("DELETE", V2 + "app-instances/([^/]+)", api::deleteAppInstance)
                .route("POST", V2 + "(app-events|device-events)", api::createEvent)
                .route("POST", V2 + "trials", r -> error(403, "trial_refused", "trials are not granted here"))
                .route("POST", V2 + "transactions", r -> error(400, "21410", "purchase not valid"));
        return api;
    }

    /** A one-time code for the custom-token login (as the account site would mail it), or null for an unknown email. */
    public synchronized String issueLoginCode(String email) {
        String userId = userByEmail(email);
        if (userId == null) return null;
        String code = UUID.randomUUID().toString();
        loginCodes.put(code, userId);
        return code;
    }

    /**
     * The account site's sign-in (its web page): a session for the email and password on the device of
     * the anonymous access token, as the token answer ("access_token", "refresh_token", "expires_in"),
     * or null when the token, email or password is wrong.
     */
    public synchronized JSONObject webSession(String anonymousToken, String email, String password) throws JSONException {
        Session anonymous = accessTokens.get(anonymousToken);
        String userId = userByEmail(email);
        if (anonymous == null || userId == null || !password.equals(passwords.get(userId))) return null;
        return new JSONObject(sessionAnswer(userId, anonymous.deviceId, null).body);
    }

    /** The one-time code last sent to the account's phone, or null. */
    public synchronized String sentCode(String email) {
        String userId = userByEmail(email);
        return userId == null ? null : sentCodes.get(userId);
    }

    private interface SessionHandler {
        BackendServer.Response handle(Session session) throws Exception;
    }

    private synchronized BackendServer.Response token(BackendServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.body);
        if (body.optString("client_id").isEmpty() || body.optString("client_secret").isEmpty()) {
            return oauthError(400, "invalid_client", "unknown client");
        }
        String grant = body.optString("grant_type");
        if (grant.equals("client_credentials")) {
            String token = UUID.randomUUID().toString();
            temporaryTokens.put(token, new Session());
            return new BackendServer.Response(200, new JSONObject().put("access_token", token)
                    .put("expires_in", ACCESS_TOKEN_SECONDS).put("token_type", "bearer").toString());
        }
        if (grant.equals("refresh_token")) {
            Session old = refreshTokens.remove(body.optString("refresh_token"));
            if (old == null || System.currentTimeMillis() >= createdMillis(old.refreshToken) + REFRESH_TOKEN_MILLIS) {
                return oauthError(401, "invalidated_token", "refresh token is not valid");
            }
            accessTokens.remove(old.accessToken);
            return sessionAnswer(old.userId, old.deviceId, null);
        }
        if (grant.equals("authorization_code")) {
            Session temporary = temporaryTokens.get(bearer(request));
            if (temporary == null || temporary.userId == null || temporary.deviceId == null) {
                return oauthError(400, "invalid_grant", "the token created no user and device");
            }
            temporaryTokens.remove(bearer(request));
            return sessionAnswer(temporary.userId, temporary.deviceId, null);
        }
        Session anonymous = accessTokens.get(bearer(request));
        if (anonymous == null) return oauthError(401, "invalidated_token", "access token is not valid");
        String userId;
        switch (grant) {
            case "password":
                userId = userByEmail(body.optString("username"));
                if (userId == null || !body.optString("password").equals(passwords.get(userId))) {
                    return oauthError(400, "invalid_grant", "wrong email or password");
                }
                BackendServer.Response codeStep = checkCode(userId, anonymous.deviceId, request);
                if (codeStep != null) return codeStep;
                break;
            case "fb_auth":
            case "gg_auth":
                String providerToken = body.optString("token");
                if (providerToken.isEmpty()) return oauthError(400, "invalid_grant", "missing " + grant + " token");
                userId = socialUsers.get(grant + ":" + providerToken);
                if (userId == null) {
                    userId = newUser(new JSONObject()).getString("id");
                    socialUsers.put(grant + ":" + providerToken, userId);
                } else {
                    BackendServer.Response socialCodeStep = checkCode(userId, anonymous.deviceId, request);
                    if (socialCodeStep != null) return socialCodeStep;
                }
                break;
            case "cktok_login":
                userId = loginCodes.remove(body.optString("code"));
                if (userId == null) return oauthError(400, "invalid_grant", "login code is not valid");
                break;
            default:
                return oauthError(400, "unsupported_grant_type", grant);
        }
        boolean trusted = "true".equals(request.header("X-Brarilia-Browser-Trusted"));
        return sessionAnswer(userId, anonymous.deviceId, trusted ? UUID.randomUUID().toString() : null);
    }

    private synchronized BackendServer.Response revoke(BackendServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.body);
        Session byAccess = accessTokens.remove(body.optString("access_token"));
        Session byRefresh = refreshTokens.remove(body.optString("refresh_token"));
        if (byAccess == null && byRefresh == null) return oauthError(401, "invalidated_token", "no such session");
        return new BackendServer.Response(200, new JSONObject().put("revoked", true).toString());
    }

    private synchronized BackendServer.Response createUser(BackendServer.Request request) throws JSONException {
        Session temporary = temporaryTokens.get(bearer(request));
        if (temporary == null && !accessTokens.containsKey(bearer(request))) {
            return error(401, "invalidated_token", "access token is not valid");
        }
        JSONObject attributes = new JSONObject(request.body).getJSONObject("data").getJSONObject("attributes");
        if (!LANGUAGES.contains(attributes.optString("language"))) return error(400, "1005", "language not supported");
        if (temporary == null) {
            String email = attributes.optString("email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "invalid_email", "email is not valid");
            if (userByEmail(email) != null) return error(400, "email_taken", "email is already registered");
            if (attributes.optString("password").length() < 6) return error(400, "invalid_password", "password is too short");
        }
        String password = (String) attributes.remove("password");
        JSONObject user = newUser(attributes);
        if (password != null) passwords.put(user.getString("id"), password);
        Session anonymous = accessTokens.get(bearer(request));
        if (anonymous != null) knownDevices.add(user.getString("id") + "|" + anonymous.deviceId);
        if (temporary != null) temporary.userId = user.getString("id");
        return new BackendServer.Response(201, document(user));
    }

    private synchronized BackendServer.Response updateMe(BackendServer.Request request) throws Exception {
        return withSession(request, session -> {
            JSONObject user = users.get(session.userId);
            JSONObject attributes = new JSONObject(request.body).getJSONObject("data").getJSONObject("attributes");
            if (attributes.optBoolean("send_verify_email") && user.getJSONObject("attributes").optString("email").isEmpty()) {
                return error(400, "no_email", "the user has no email to confirm");
            }
            merge(user, attributes);
            return new BackendServer.Response(200, document(user));
        });
    }

    private synchronized BackendServer.Response createDevice(BackendServer.Request request) throws JSONException {
        Session temporary = temporaryTokens.get(bearer(request));
        if (temporary == null) return error(401, "invalidated_token", "access token is not valid");
        JSONObject attributes = new JSONObject(request.body).getJSONObject("data").getJSONObject("attributes");
        String hardwareId = attributes.optString("hardware_id");
        for (JSONObject device : devices.values()) {
            if (device.getJSONObject("attributes").optString("hardware_id").equals(hardwareId)) {
                temporary.deviceId = device.getString("id");
                return error(400, "1101", "device already exists");
            }
        }
        JSONObject device = resource("devices", attributes);
        devices.put(device.getString("id"), device);
        temporary.deviceId = device.getString("id");
        return new BackendServer.Response(201, document(device));
    }

    private synchronized BackendServer.Response updateDevice(BackendServer.Request request) throws Exception {
        return withSession(request, session -> {
            JSONObject device = devices.get(request.match.group(1));
            if (device == null || !device.getString("id").equals(session.deviceId)) return error(404, "not_found", "no such device");
            JSONObject attributes = new JSONObject(request.body).getJSONObject("data").getJSONObject("attributes");
            String hardwareId = attributes.optString("hardware_id", null);
            if (hardwareId != null && hardwareId.equals(device.getJSONObject("attributes").optString("hardware_id"))) {
                return error(400, "1100", "device already has this hardware id");
            }
            if ("active".equals(attributes.opt("state"))) attributes.put("last_active", System.currentTimeMillis() / 1000);
            merge(device, attributes);
            return new BackendServer.Response(200, document(device));
        });
    }

    private synchronized BackendServer.Response createAppInstance(BackendServer.Request request) throws Exception {
        return withSession(request, session -> {
            JSONObject data = new JSONObject(request.body).getJSONObject("data");
            JSONObject relationships = data.has("relationships") ? data.getJSONObject("relationships") : new JSONObject();
            String deviceId = relationId(relationships, "device");
            String app = relationId(relationships, "app");
            if (deviceId == null || deviceId.isEmpty()) {
                // The token belongs to a device: a client that knows no device id means this one.
                deviceId = session.deviceId;
                relationships.put("device", new JSONObject().put("data", new JSONObject().put("type", "devices").put("id", deviceId)));
            }
            if (!devices.containsKey(deviceId) || app == null) {
                return error(400, "invalid_relationships", "an app instance needs a known device and an app");
            }
            for (JSONObject instance : appInstances.values()) {
                JSONObject existing = instance.getJSONObject("relationships");
                if (deviceId.equals(relationId(existing, "device")) && app.equalsIgnoreCase(relationId(existing, "app"))
                        && session.userId.equals(relationId(existing, "user"))) {
                    return error(400, "1203", "app instance already exists");
                }
            }
            JSONObject instance = resource("app-instances", data.getJSONObject("attributes"));
            relationships.put("user", new JSONObject().put("data", new JSONObject().put("type", "users").put("id", session.userId)));
            instance.put("relationships", relationships);
            appInstances.put(instance.getString("id"), instance);
            return new BackendServer.Response(201, document(instance));
        });
    }

    private synchronized BackendServer.Response listAppInstances(BackendServer.Request request) throws Exception {
        return withSession(request, session -> {
            String service = request.query.get("filter[app.service]");
            String deviceId = request.query.get("filter[device]");
            JSONArray list = new JSONArray();
            for (JSONObject instance : appInstances.values()) {
                JSONObject relationships = instance.getJSONObject("relationships");
                // A token speaks for its device too: the app's instances there (made by the device's
                // anonymous sessions) are listed to whoever signs in on it.
                if ((session.userId.equals(relationId(relationships, "user")) || session.deviceId.equals(relationId(relationships, "device")))
                        && (deviceId == null || deviceId.equals(relationId(relationships, "device")))
                        && (service == null || service.equalsIgnoreCase(relationId(relationships, "app")))) {
                    list.put(instance);
                }
            }
            return new BackendServer.Response(200, new JSONObject().put("data", list).toString());
        });
    }

    private synchronized BackendServer.Response updateAppInstance(BackendServer.Request request) throws Exception {
        return withSession(request, session -> {
            JSONObject instance = appInstances.get(request.match.group(1));
            if (instance == null) return error(404, "not_found", "no such app instance");
            JSONObject attributes = new JSONObject(request.body).getJSONObject("data").getJSONObject("attributes");
            attributes.put("last_seen", System.currentTimeMillis() / 1000);
            merge(instance, attributes);
            return new BackendServer.Response(200, document(instance));
        });
    }

    private synchronized BackendServer.Response deleteAppInstance(BackendServer.Request request) throws Exception {
        return withSession(request, session -> appInstances.remove(request.match.group(1)) == null
                ? error(404, "not_found", "no such app instance")
                : new BackendServer.Response(204, null));
    }

    private synchronized BackendServer.Response createEvent(BackendServer.Request request) throws Exception {
        return withSession(request, session -> {
            JSONObject data = new JSONObject(request.body).getJSONObject("data");
            JSONObject event = new JSONObject().put("type", request.match.group(1)).put("id", String.valueOf(++events))
                    .put("attributes", data.getJSONObject("attributes"));
            return new BackendServer.Response(201, document(event));
        });
    }

    private synchronized BackendServer.Response withSession(BackendServer.Request request, SessionHandler handler) throws Exception {
        Session session = accessTokens.get(bearer(request));
        return session == null ? error(401, "invalidated_token", "access token is not valid") : handler.handle(session);
    }

    /**
     * Null when the account may sign in on this device; else the code step: a new code to the phone
     * when the request brings none, "invalid_otp" for a code that is not the one sent.
     */
    private BackendServer.Response checkCode(String userId, String deviceId, BackendServer.Request request) throws JSONException {
        String trusted = request.header("X-Brarilia-Token");
        if (knownDevices.contains(userId + "|" + deviceId) || (trusted != null && userId.equals(trustedTokens.get(trusted)))) return null;
        String otp = request.header("X-Brarilia-Otp");
        if (otp != null && otp.equals(sentCodes.get(userId))) {
            sentCodes.remove(userId);
            return null;
        }
        // Nothing is sent here, unlike the service this stands in for. A new six-digit code is
        // only stored under the user, so that sentCode can hand it to a caller. A wrong code
        // leaves the stored code in place.
        if (otp == null) sentCodes.put(userId, String.format("%06d", Math.floorMod(UUID.randomUUID().hashCode(), 1000000)));
        // The masked phone digits are made from the user id's hash, not from a number stored for
        // the account.
        String phone = String.format("%04d", Math.floorMod(userId.hashCode(), 10000));
        return oauthError(401, "invalid_otp", otp == null ? "a code was sent to the account's phone" : "the code is not the one sent")
                .header("X-Brarilia-Otp", "required").header("X-Brarilia-Phone", "*** " + phone);
    }

    private BackendServer.Response sessionAnswer(String userId, String deviceId, String trustedToken) throws JSONException {
        knownDevices.add(userId + "|" + deviceId);
        if (trustedToken != null) trustedTokens.put(trustedToken, userId);
        Session session = new Session();
        session.userId = userId;
        session.deviceId = deviceId;
        session.accessToken = UUID.randomUUID().toString();
        session.refreshToken = refreshToken(userId);
        accessTokens.put(session.accessToken, session);
        refreshTokens.put(session.refreshToken, session);
        BackendServer.Response response = new BackendServer.Response(200, new JSONObject()
                .put("access_token", session.accessToken).put("refresh_token", session.refreshToken)
                .put("expires_in", ACCESS_TOKEN_SECONDS).put("token_type", "bearer").toString());
        return trustedToken == null ? response : response.header("X-Brarilia-Token", trustedToken);
    }

    private static String refreshToken(String userId) throws JSONException {
        Base64.Encoder base64 = Base64.getEncoder();
        String header = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = base64.encodeToString(new JSONObject().put("sub", userId).put("jti", UUID.randomUUID().toString())
                .put("cat", System.currentTimeMillis() / 1000).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + body + ".";
    }

    private static long createdMillis(String refreshToken) throws JSONException {
        String body = new String(Base64.getDecoder().decode(refreshToken.split("\\.")[1]), StandardCharsets.UTF_8);
        return TimeUnit.SECONDS.toMillis(new JSONObject(body).getLong("cat"));
    }

    private JSONObject newUser(JSONObject attributes) throws JSONException {
        for (String key : new String[]{"email", "first_name", "last_name"}) attributes.put(key, attributes.optString(key));
        JSONObject user = resource("users", attributes);
        users.put(user.getString("id"), user);
        return user;
    }

    private String userByEmail(String email) {
        return userByEmail(users, email);
    }

    /** The id of the user among these with this e-mail, or null. */
    static String userByEmail(Map<String, JSONObject> users, String email) {
        for (JSONObject user : users.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(user.optJSONObject("attributes").optString("email"))) return user.optString("id");
        }
        return null;
    }

    static JSONObject resource(String type, JSONObject attributes) throws JSONException {
        return new JSONObject().put("type", type).put("id", UUID.randomUUID().toString()).put("attributes", attributes);
    }

    private static void merge(JSONObject resource, JSONObject attributes) throws JSONException {
        JSONObject target = resource.getJSONObject("attributes");
        for (java.util.Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, attributes.get(key));
        }
    }

    private static String relationId(JSONObject relationships, String name) {
        JSONObject relation = relationships == null ? null : relationships.optJSONObject(name);
        JSONObject data = relation == null ? null : relation.optJSONObject("data");
        return data == null ? null : data.optString("id", null);
    }

    private static String bearer(BackendServer.Request request) {
        String authorization = request.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static String document(JSONObject resource) throws JSONException {
        return new JSONObject().put("data", resource).toString();
    }

    private static BackendServer.Response error(int status, String code, String title) throws JSONException {
        JSONObject error = new JSONObject().put("status", String.valueOf(status)).put("code", code).put("title", title);
        return new BackendServer.Response(status, new JSONObject().put("errors", new JSONArray().put(error)).toString());
    }

    private static BackendServer.Response oauthError(int status, String error, String description) throws JSONException {
        return new BackendServer.Response(status, new JSONObject().put("error", error).put("error_description", description).toString());
    }
}
