package com.brarilia.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the older "unified API" that com.brarilia.common.unifiedapi (OauthManager, UnifiedApiManager)
 * calls under Backend.REST_BACKEND_URL: the grant endpoint {@code POST oauth} and the JSON:API users and devices
 * made under its own tokens, kept in memory. A client_credentials token (Basic "id:secret") holds one user and one
 * device; an authorization_code grant turns them into a new token. A password, gg_auth or fb_auth grant answers a new
 * token that speaks for that account; the bearer's own token stays as it was. {@code GET users} reads the token's user.
 * {@code users} and {@code POST devices} requests with a token it did not give out go on to the account API's routes.
 */
public final class UnifiedApi {

    private static final String V2 = "/v2/";

    /** What a token speaks for. */
    private static final class Grant {
        String userId;
        String deviceId;
    }

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, Grant> tokens = new LinkedHashMap<>();

    /** Adds the unified API's routes; registered before the account API, whose users/devices paths it shares. */
    public static UnifiedApi register(BackendServer server) {
        UnifiedApi api = new UnifiedApi();
        server.route("POST", V2 + "oauth", api::grant)
                .route("POST", V2 + "users", api::users)
                .route("GET", V2 + "users", api::users)
                .route("POST", V2 + "devices", api::devices);
        return api;
    }

    private synchronized BackendServer.Response grant(BackendServer.Request request) throws JSONException {
        JSONObject body = new JSONObject(request.body.isEmpty() ? "{}" : request.body);
        String grantType = body.optString("grant_type");
        if (grantType.equals("client_credentials")) {
            String authorization = request.header("Authorization");
            String[] client = authorization != null && authorization.startsWith("Basic ") ? basic(authorization.substring(6)) : new String[0];
            // Any client id and secret that are both non-empty get a token here, whereas an OAuth
            // 2.0 server hands out client_credentials tokens only to registered clients whose
            // secret matches.
            if (client.length != 2 || client[0].isEmpty() || client[1].isEmpty()) {
                return oauthError(401, "invalid_client", "unknown client");
            }
            return token(new Grant());
        }
        Grant bearer = tokens.get(bearer(request));
        if (bearer == null) return oauthError(401, "invalid_token", "access token is not valid");
        String userId;
        switch (grantType) {
            case "authorization_code":
                if (bearer.userId == null || bearer.deviceId == null) {
                    return oauthError(400, "invalid_grant", "the token created no user and device");
                }
                userId = bearer.userId;
                break;
            case "password":
                userId = userByEmail(body.optString("email"));
                if (userId == null || !body.optString("password").equals(passwords.get(userId))) {
                    return oauthError(400, "invalid_grant", "wrong email or password");
                }
                break;
            case "gg_auth":
            case "fb_auth":
                // The sign-in stand-ins hand out "google-token:EMAIL:RANDOM" and "facebook-token:EMAIL:RANDOM".
                String[] providerToken = body.optString("token").split(":");
                String provider = grantType.equals("gg_auth") ? "google-token" : "facebook-token";
                if (providerToken.length != 3 || !providerToken[0].equals(provider) || body.optString("partner").isEmpty()) {
                    return oauthError(400, "invalid_grant", grantType + " token is not valid");
                }
                userId = userByEmail(providerToken[1]);
                if (userId == null) userId = newUser(new JSONObject().put("email", providerToken[1])).getString("id");
                break;
            default:
                return oauthError(400, "unsupported_grant_type", grantType);
        }
        Grant grant = new Grant();
        grant.userId = userId;
        grant.deviceId = bearer.deviceId;
        return token(grant);
    }

    private synchronized BackendServer.Response users(BackendServer.Request request) throws JSONException {
        Grant grant = tokens.get(bearer(request));
        if (grant == null) return null;
        if (request.method.equals("GET")) {
            // A read: the token's own user.
            return grant.userId == null ? error(404, "not_found", "the token has no user") : document(200, users.get(grant.userId));
        }
        JSONObject attributes = new JSONObject(request.body).getJSONObject("data").getJSONObject("attributes");
        String email = attributes.optString("email");
        if (email.isEmpty()) {
            // An anonymous user: a token holds one.
            if (grant.userId != null) return document(200, users.get(grant.userId));
            JSONObject user = newUser(attributes);
            grant.userId = user.getString("id");
            return document(201, user);
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "invalid_email", "email is not valid");
        String password = (String) attributes.remove("password");
        if (password == null || password.length() < 6) return error(400, "invalid_password", "password is too short");
        String known = userByEmail(email);
        if (known != null) {
            return password.equals(passwords.get(known)) ? document(200, users.get(known)) : error(409, "email_taken", "email is already registered");
        }
        JSONObject user = grant.userId == null ? null : users.get(grant.userId);
        if (user != null && user.getJSONObject("attributes").optString("email").isEmpty()) {
            // The token's anonymous user takes the credentials.
            user.getJSONObject("attributes").put("email", email);
            passwords.put(grant.userId, password);
            return document(200, user);
        }
        user = newUser(attributes);
        passwords.put(user.getString("id"), password);
        if (grant.userId == null) grant.userId = user.getString("id");
        return document(201, user);
    }

    private synchronized BackendServer.Response devices(BackendServer.Request request) throws JSONException {
        Grant grant = tokens.get(bearer(request));
        if (grant == null) return null;
        JSONObject attributes = new JSONObject(request.body.isEmpty() ? "{}" : request.body).optJSONObject("data");
        attributes = attributes == null ? null : attributes.optJSONObject("attributes");
        String hardwareId = attributes == null ? "" : attributes.optString("hardwareId");
        if (hardwareId.isEmpty()) return error(400, "invalid_device", "a device needs its hardware id");
        for (JSONObject device : devices.values()) {
            if (device.getJSONObject("attributes").optString("hardwareId").equals(hardwareId)) {
                grant.deviceId = device.getString("id");
                return document(200, device);
            }
        }
        JSONObject device = OAuthApi.resource("devices", attributes);
        devices.put(device.getString("id"), device);
        grant.deviceId = device.getString("id");
        return document(201, device);
    }

    private BackendServer.Response token(Grant grant) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, grant);
        // Tokens stored here never lapse, though the answer gives an expires_in of 3600 seconds;
        // under OAuth 2.0 that value is the token's lifetime, after which a server stops accepting
        // it.
        return new BackendServer.Response(200, new JSONObject().put("access_token", token)
                .put("token_type", "bearer").put("expires_in", 3600).toString());
    }

    private JSONObject newUser(JSONObject attributes) throws JSONException {
        JSONObject user = OAuthApi.resource("users", attributes);
        users.put(user.getString("id"), user);
        return user;
    }

    private String userByEmail(String email) {
        return OAuthApi.userByEmail(users, email);
    }

    private static String[] basic(String credentials) {
        try {
            return new String(Base64.getDecoder().decode(credentials.trim()), StandardCharsets.UTF_8).split(":", -1);
        } catch (IllegalArgumentException e) {
            return new String[0];
        }
    }

    private static String bearer(BackendServer.Request request) {
        String authorization = request.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static BackendServer.Response document(int status, JSONObject resource) throws JSONException {
        return new BackendServer.Response(status, new JSONObject().put("data", resource).toString());
    }

    private static BackendServer.Response error(int status, String code, String title) throws JSONException {
        JSONObject error = new JSONObject().put("status", String.valueOf(status)).put("code", code).put("title", title).put("detail", code);
        return new BackendServer.Response(status, new JSONObject().put("errors", new JSONArray().put(error)).toString());
    }

    private static BackendServer.Response oauthError(int status, String error, String description) throws JSONException {
        return new BackendServer.Response(status, new JSONObject().put("error", error).put("error_description", description).toString());
    }
}
