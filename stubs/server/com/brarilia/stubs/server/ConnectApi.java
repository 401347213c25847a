package com.brarilia.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for the Connect REST API that com.brarilia.connect.ConnectClient calls, under "/connect/":
 * the OAuth token endpoint, the single-call sign-ins (auth/*), users, devices, app instances, actions,
 * device locations, app events, deployments, apps and ping, kept in memory. Licence and transaction
 * endpoints always refuse. A sign-in from a device the account has not used needs the one-time code
 * that {@link #sentCode} shows (the SMS); after a failed password the next try needs a captcha.
 */
public final class ConnectApi {

    static final String P = "/connect/";
    private static final long ACCESS_SECONDS = 3600;

    /** What a token speaks for; userId and deviceId stay null until the client has created them. */
    private static final class Session {
        String userId;
        String deviceId;
        String accessToken;
        String refreshToken;
    }

    private final Map<String, JsonObject> resources = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> userByLogin = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, String> trustedTokens = new HashMap<>();
    private final Map<String, String> loginTokens = new HashMap<>();
    private final Set<String> knownDevices = new HashSet<>();
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private int events;

    /** Adds the Connect API's routes to the server. */
    public static ConnectApi register(BackendServer server) {
        ConnectApi api = new ConnectApi();
        server.route("POST", P + "oauth", api::token)
                .route("POST", P + "auth/(anonymous|register|email|google|facebook|apple|ctoken)", api::signIn)
                .route("POST", P + "logout", api::logout)
                .route("POST", P + "users", r -> api.withSession(r, true, s -> api.createUser(r, s)))
                .route("GET", P + "users/me", r -> api.withUser(r, s -> ok(api.document(s.userId))))
                .route("PATCH", P + "users/me", r -> api.withUser(r, s -> ok(api.merge(s.userId, body(r)))))
                .route("POST", P + "users/me/verification-email", r -> api.withUser(r, s -> api.verificationEmail(s)))
                .route("POST", P + "devices", r -> api.withSession(r, true, s -> api.createDevice(r, s)))
                .route("GET", P + "devices/me", r -> api.withUser(r, s -> api.found(s.deviceId, s)))
                .route("PATCH", P + "devices/me", r -> api.withUser(r, s -> api.update(s.deviceId, r, s)))
                .route("POST", P + "app-instances", r -> api.withUser(r, s -> api.createAppInstance(body(r), s)))
                .route("POST", P + "(actions|device-locations)", r -> api.withUser(r, s -> api.create(r.match.group(1), body(r), s)))
                .route("POST", P + "app-events", r -> api.withUser(r, s -> api.appEvent(body(r), s)))
                .route("POST", P + "deployments", r -> api.withUser(r, s -> api.deployment(r, s)))
                .route("GET", P + "(devices|app-instances|actions|device-locations)", r -> api.withUser(r, s -> api.list(r.match.group(1), r, s)))
                .route("GET", P + "apps", r -> api.withUser(r, s -> api.apps(s)))
                .route("GET", P + "apps/([^/]+)", r -> api.withUser(r, s -> api.app(r.match.group(1), s)))
                .route("GET", P + "(?:devices|app-instances|actions|device-locations)/([^/]+)", r -> api.withUser(r, s -> api.found(r.match.group(1), s)))
                .route("PATCH", P + "(?:devices|app-instances|actions|device-locations)/([^/]+)", r -> api.withUser(r, s -> api.update(r.match.group(1), r, s)))
                .route("DELETE", P + "(devices|app-instances|actions|device-locations)/([^/]+)", r -> api.withUser(r, s -> api.delete(r.match.group(1), r.match.group(2), s)))
                .route("GET", P + "licenses(/[^/]+)?", r -> refused("licenses are not granted here"))
                .route("POST", P + "(licenses|transactions)", r -> refused("the licence server refuses " + r.match.group(1)))
                .route("GET", P + "ping", api::ping)
                .route("GET", P + "ping/backend", r -> api.withUser(r, s -> ok(new JsonPrimitive(country(r)).toString())));
        return api;
    }

    /** The one-time code last sent to the account's phone. */
    public synchronized String sentCode(String email) {
        return sentCodes.get(email);
    }

    /** A login link's custom token for the account (what the web account page mails). */
    public synchronized String loginToken(String email) {
        String token = UUID.randomUUID().toString();
        loginTokens.put(token, userByLogin.get("email:" + email));
        return token;
    }

    // --- OAuth token endpoint

    private synchronized BackendServer.Response token(BackendServer.Request r) {
        JsonObject grant = body(r);
        String type = string(grant, "grant_type");
        if ("client_credentials".equals(type) || "refresh_token".equals(type)) {
            if (!clientCredentials(r)) return oauthError(401, "invalid_client", "client credentials are not valid");
            if ("client_credentials".equals(type)) return ok(tokenJson(newSession(null, null)).toString());
            Session old = refreshTokens.remove(string(grant, "refresh_token"));
            if (old == null) return oauthError(400, "invalid_grant", "the refresh token is not valid");
            accessTokens.remove(old.accessToken);
            return ok(tokenJson(newSession(old.userId, old.deviceId)).toString());
        }
        Session bearer = session(r);
        if (bearer == null) return oauthError(401, "invalidated_token", "the access token is not valid");
        // The grant's "code" parameter is never read, and the new session takes the user and
        // device of the bearer token. A standard OAuth authorization_code grant instead validates
        // the code that the authorization endpoint issued and binds the tokens to it.
        if ("authorization_code".equals(type)) {
            if (string(grant, "client_id") == null) return oauthError(400, "invalid_request", "client_id is missing");
            if (bearer.userId == null || bearer.deviceId == null) return oauthError(400, "invalid_grant", "no user and device for this token");
            return ok(tokenJson(newSession(bearer.userId, bearer.deviceId)).toString());
        }
        String hardwareId = bearer.deviceId == null ? null : string(attributes(bearer.deviceId), "hardware_id");
        String userId;
        if ("password".equals(type)) {
            BackendServer.Response refusal = checkPassword(string(grant, "username"), string(grant, "password"), string(grant, "captcha"), hardwareId, r);
            if (refusal != null) return refusal;
            userId = userByLogin.get("email:" + string(grant, "username"));
        } else if ("cktok_login".equals(type)) {
            userId = loginTokens.remove(String.valueOf(string(grant, "token")));
            if (userId == null) return oauthError(401, "invalid_grant", "the login token is not valid");
        } else if ("fb_auth".equals(type) || "gg_auth".equals(type) || "apl_auth".equals(type)) {
            if ("apl_auth".equals(type) && string(grant, "redirect_uri") == null) return oauthError(400, "invalid_request", "redirect_uri is missing");
            if (string(grant, "token") == null) return oauthError(400, "invalid_request", "token is missing");
            userId = socialUser(type, string(grant, "token"));
        } else {
            return oauthError(400, "unsupported_grant_type", "grant_type " + type);
        }
        String deviceId = bearer.deviceId;
        if (deviceId != null) owners.put(deviceId, userId);
        BackendServer.Response response = ok(tokenJson(newSession(userId, deviceId)).toString());
        return trust(response, userId, r);
    }

    // --- single-call sign-ins

    private synchronized BackendServer.Response signIn(BackendServer.Request r) {
        if (!clientCredentials(r)) return oauthError(401, "invalid_client", "client credentials are not valid");
        Map<String, String> client = signature(r.header("X-Brarilia-Client-Signature"));
        String hardwareId = client.get("hardware_id");
        if (hardwareId == null || client.get("service") == null) return apiError(400, "invalid_signature", "Bad Request", "the client signature is incomplete");
        String how = r.match.group(1);
        String authenticate = r.header("X-Brarilia-Authenticate");
        String userId;
        if ("anonymous".equals(how)) {
            userId = newResource("users", new JsonObject());
        } else if ("register".equals(how) || "email".equals(how)) {
            String[] login = password(authenticate);
            if (login == null) return oauthError(400, "invalid_request", "email and password are missing");
            if ("register".equals(how)) {
                BackendServer.Response refusal = newAccount(login[0], login[1], attributes(body(r)));
                if (refusal != null) return refusal;
                knownDevices.add(userByLogin.get("email:" + login[0]) + "|" + hardwareId);
            } else {
                BackendServer.Response refusal = checkPassword(login[0], login[1], r.header("X-Brarilia-Captcha"), hardwareId, r);
                if (refusal != null) return refusal;
            }
            userId = userByLogin.get("email:" + login[0]);
        } else {
            String token = authenticate != null && authenticate.startsWith("token ") ? authenticate.substring(6) : null;
            if (token == null || token.isEmpty()) return oauthError(400, "invalid_request", "the sign-in token is missing");
            if ("ctoken".equals(how)) {
                userId = loginTokens.remove(token);
                if (userId == null) return oauthError(401, "invalid_grant", "the login token is not valid");
            } else {
                if ("apple".equals(how) && r.query.get("redirect_uri") == null) return oauthError(400, "invalid_request", "redirect_uri is missing");
                userId = socialUser(how, token);
            }
        }
        String deviceId = deviceOf(userId, hardwareId);
        String instanceId = instanceOf(deviceId, client.get("service"), userId);
        JsonObject auth = new JsonObject();
        auth.add("user", document(userId));
        auth.add("device", document(deviceId));
        auth.add("app_instance", document(instanceId));
        auth.add("token", tokenJson(newSession(userId, deviceId)));
        return trust(ok(auth.toString()), userId, r);
    }

    private synchronized BackendServer.Response logout(BackendServer.Request r) {
        Map<String, String> form = form(r.body);
        Session session = form.containsKey("access_token") ? accessTokens.get(form.get("access_token")) : session(r);
        if (session == null) return oauthError(401, "invalidated_token", "the access token is not valid");
        accessTokens.remove(session.accessToken);
        refreshTokens.remove(session.refreshToken);
        return ok("{\"meta\":{\"logged_out\":true}}");
    }

    // --- users and devices

    private BackendServer.Response createUser(BackendServer.Request r, Session s) {
        JsonObject attributes = attributes(body(r));
        String email = string(attributes, "email");
        String userId;
        if (email != null) {
            BackendServer.Response refusal = newAccount(email, string(attributes, "password"), attributes);
            if (refusal != null) return refusal;
            userId = userByLogin.get("email:" + email);
        } else {
            userId = newResource("users", new JsonObject());
        }
        if (s.userId == null) s.userId = userId;
        return created(document(userId));
    }

    private BackendServer.Response verificationEmail(Session s) {
        JsonObject user = resources.get(s.userId);
        String email = string(user.getAsJsonObject("attributes"), "email");
        if (email == null) return apiError(422, "no_email", "Unprocessable Entity", "the account has no email address");
        JsonObject answer = document(s.userId);
        JsonObject meta = new JsonObject();
        meta.addProperty("send_verify_email", true);
        meta.addProperty("email", email);
        answer.add("meta", meta);
        return ok(answer);
    }

    private BackendServer.Response createDevice(BackendServer.Request r, Session s) {
        if (s.userId == null) return apiError(400, "no_user", "Bad Request", "create the user first");
        String hardwareId = string(attributes(body(r)), "hardware_id");
        if (hardwareId == null) return apiError(422, "1102", "Unprocessable Entity", "hardware_id is missing");
        String deviceId = deviceOf(s.userId, hardwareId);
        if (s.deviceId == null) s.deviceId = deviceId;
        return created(document(deviceId));
    }

    // --- app instances, actions, locations, events, deployments, apps

    private BackendServer.Response createAppInstance(JsonObject body, Session s) {
        String related = relation(body, "device");
        String deviceId = related != null ? related : s.deviceId;
        String service = string(attributes(body), "service");
        if (!mine(deviceId, s) || service == null) return apiError(422, "1202", "Unprocessable Entity", "the instance needs a device and a service");
        for (JsonObject instance : select("app-instances", s, i -> deviceId(i).equals(deviceId) && service.equals(string(i.getAsJsonObject("attributes"), "service")))) {
            return apiError(409, "1203", "Conflict", "app instance " + instance.get("id").getAsString() + " exists");
        }
        String id = instanceOf(deviceId, service, s.userId);
        mergeAttributes(id, attributes(body));
        return created(document(id));
    }

    private BackendServer.Response create(String type, JsonObject body, Session s) {
        String deviceId = relation(body, "device");
        if (deviceId == null) deviceId = s.deviceId;
        if (!mine(deviceId, s)) return apiError(404, "not_found", "Not Found", "device " + deviceId);
        JsonObject attributes = attributes(body);
        if ("actions".equals(type) && string(attributes, "action_type") == null) return apiError(422, "invalid_action", "Unprocessable Entity", "action_type is missing");
        if ("actions".equals(type) && string(attributes, "status") == null) attributes.addProperty("status", "pending");
        String id = newResource(type, attributes);
        JsonObject relationships = body.getAsJsonObject("data").has("relationships") && body.getAsJsonObject("data").get("relationships").isJsonObject()
                ? body.getAsJsonObject("data").getAsJsonObject("relationships") : new JsonObject();
        relationships.add("device", relationship("devices", deviceId));
        resources.get(id).add("relationships", relationships);
        owners.put(id, s.userId);
        return created(document(id));
    }

    private BackendServer.Response appEvent(JsonObject body, Session s) {
        JsonObject attributes = attributes(body);
        if (string(attributes, "event_type") == null || string(attributes, "event_type").isEmpty()) return apiError(422, "invalid_event", "Unprocessable Entity", "event_type is missing");
        String instanceId = relation(body, "app-instance");
        if (instanceId != null && !instanceId.isEmpty() && !mine(instanceId, s)) return apiError(404, "not_found", "Not Found", "app instance " + instanceId);
        events++;
        return created("{\"data\":{\"type\":\"app-events\",\"id\":\"event-" + events + "\"}}");
    }

    private BackendServer.Response deployment(BackendServer.Request r, Session s) {
        JsonObject attributes = attributes(body(r));
        if (string(attributes, "application_id") == null || (string(attributes, "email") == null && string(attributes, "phone") == null)) {
            return apiError(422, "invalid_deployment", "Unprocessable Entity", "an application and an email or phone are needed");
        }
        String id = newResource("deployments", attributes);
        owners.put(id, s.userId);
        attributes.addProperty("url", "http://" + r.header("Host") + P + "deployments/" + id + "/install");
        return created(document(id));
    }

    private BackendServer.Response apps(Session s) {
        Map<String, JsonObject> apps = new LinkedHashMap<>();
        for (JsonObject instance : select("app-instances", s, i -> true)) {
            String service = string(instance.getAsJsonObject("attributes"), "service");
            apps.put(service, appResource(service));
        }
        return ok(array(new ArrayList<>(apps.values())));
    }

    private BackendServer.Response app(String id, Session s) {
        for (JsonObject instance : select("app-instances", s, i -> id.equals(string(i.getAsJsonObject("attributes"), "service")))) {
            JsonObject document = new JsonObject();
            document.add("data", appResource(id));
            return ok(document);
        }
        return apiError(404, "not_found", "Not Found", "app " + id);
    }

    private synchronized BackendServer.Response ping(BackendServer.Request r) throws Exception {
        String authorization = r.header("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            if (!clientCredentials(r)) return oauthError(401, "invalid_client", "client credentials are not valid");
            return ok("{\"meta\":{\"status\":\"ok\"}}").header("x-brarilia-country-code", country(r));
        }
        return withUser(r, s -> {
            for (JsonObject instance : select("app-instances", s, i -> deviceId(i).equals(s.deviceId))) {
                JsonObject status = new JsonObject();
                status.addProperty("value", "online");
                status.addProperty("last_ping", System.currentTimeMillis() / 1000);
                instance.getAsJsonObject("attributes").add("status", status);
                return ok(document(instance.get("id").getAsString()));
            }
            return apiError(404, "not_found", "Not Found", "this device has no app instance");
        });
    }

    // --- shared resource work

    private BackendServer.Response list(String type, BackendServer.Request r, Session s) {
        List<JsonObject> found = select(type, s, resource -> {
            for (Map.Entry<String, String> filter : r.query.entrySet()) {
                String key = filter.getKey();
                if (!key.startsWith("filter[") || !key.endsWith("]")) continue;
                String name = key.substring(7, key.length() - 1);
                String value;
                if ("device".equals(name)) value = deviceId(resource);
                else if ("app.service".equals(name)) value = string(resource.getAsJsonObject("attributes"), "service");
                else value = string(resource.getAsJsonObject("attributes"), name);
                if (!filter.getValue().equals(value)) return false;
            }
            return true;
        });
        return ok(array(found));
    }

    private BackendServer.Response found(String id, Session s) {
        if (!mine(id, s)) return apiError(404, "not_found", "Not Found", "resource " + id);
        return ok(document(id));
    }

    private BackendServer.Response update(String id, BackendServer.Request r, Session s) {
        if (!mine(id, s)) return apiError(404, "not_found", "Not Found", "resource " + id);
        return ok(merge(id, body(r)));
    }

    private BackendServer.Response delete(String type, String id, Session s) {
        if (!mine(id, s) || !type.equals(resources.get(id).get("type").getAsString())) return apiError(404, "not_found", "Not Found", "resource " + id);
        resources.remove(id);
        owners.remove(id);
        return ok("{\"meta\":{\"deleted\":\"" + id + "\"}}");
    }

    private JsonObject merge(String id, JsonObject body) {
        mergeAttributes(id, attributes(body));
        return document(id);
    }

    private void mergeAttributes(String id, JsonObject changes) {
        JsonObject attributes = resources.get(id).getAsJsonObject("attributes");
        for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
            if (change.getKey().equals("password")) continue;
            JsonElement old = attributes.get(change.getKey());
            if (old != null && old.isJsonObject() && change.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> inner : change.getValue().getAsJsonObject().entrySet()) old.getAsJsonObject().add(inner.getKey(), inner.getValue());
            } else {
                attributes.add(change.getKey(), change.getValue());
            }
        }
    }

    private List<JsonObject> select(String type, Session s, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject resource : resources.values()) {
            String id = resource.get("id").getAsString();
            if (type.equals(resource.get("type").getAsString()) && s.userId.equals(owners.get(id)) && test.test(resource)) out.add(resource);
        }
        return out;
    }

    private boolean mine(String id, Session s) {
        return id != null && resources.containsKey(id) && s.userId.equals(owners.get(id));
    }

    private String deviceOf(String userId, String hardwareId) {
        for (JsonObject device : resources.values()) {
            String id = device.get("id").getAsString();
            if ("devices".equals(device.get("type").getAsString()) && userId.equals(owners.get(id))
                    && hardwareId.equals(string(device.getAsJsonObject("attributes"), "hardware_id"))) return id;
        }
        JsonObject attributes = new JsonObject();
        attributes.addProperty("hardware_id", hardwareId);
        attributes.addProperty("locked", false);
        String id = newResource("devices", attributes);
        owners.put(id, userId);
        return id;
    }

    private String instanceOf(String deviceId, String service, String userId) {
        for (JsonObject instance : resources.values()) {
            if ("app-instances".equals(instance.get("type").getAsString()) && deviceId.equals(deviceId(instance))
                    && service.equals(string(instance.getAsJsonObject("attributes"), "service"))) return instance.get("id").getAsString();
        }
        JsonObject attributes = new JsonObject();
        attributes.addProperty("service", service);
        attributes.addProperty("state", "active");
        String id = newResource("app-instances", attributes);
        JsonObject relationships = new JsonObject();
        relationships.add("device", relationship("devices", deviceId));
        relationships.add("user", relationship("user", userId));
        resources.get(id).add("relationships", relationships);
        owners.put(id, userId);
        return id;
    }

    private static String deviceId(JsonObject resource) {
        JsonElement relationships = resource.get("relationships");
        if (relationships == null || !relationships.isJsonObject() || !relationships.getAsJsonObject().has("device")) return "";
        return relationships.getAsJsonObject().getAsJsonObject("device").getAsJsonObject("data").get("id").getAsString();
    }

    private String newResource(String type, JsonObject attributes) {
        String id = type.substring(0, type.length() - 1) + "-" + UUID.randomUUID().toString().substring(0, 8);
        JsonObject resource = new JsonObject();
        resource.addProperty("type", type);
        resource.addProperty("id", id);
        resource.add("attributes", attributes);
        resources.put(id, resource);
        if ("users".equals(type)) owners.put(id, id);
        return id;
    }

    private JsonObject document(String id) {
        JsonObject document = new JsonObject();
        document.add("data", resources.get(id).deepCopy());
        return document;
    }

    private static JsonObject array(List<JsonObject> items) {
        com.google.gson.JsonArray data = new com.google.gson.JsonArray();
        for (JsonObject item : items) data.add(item.deepCopy());
        JsonObject document = new JsonObject();
        document.add("data", data);
        return document;
    }

    private static JsonObject appResource(String service) {
        JsonObject app = new JsonObject();
        app.addProperty("type", "apps");
        app.addProperty("id", service);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("name", service);
        attributes.addProperty("service", service);
        app.add("attributes", attributes);
        return app;
    }

    private static JsonObject relationship(String type, String id) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("id", id);
        JsonObject relationship = new JsonObject();
        relationship.add("data", data);
        return relationship;
    }

    // --- accounts, passwords, one-time codes

    private BackendServer.Response newAccount(String email, String password, JsonObject attributes) {
        if (userByLogin.containsKey("email:" + email)) return apiError(409, "21111", "Conflict", "the email address is already registered");
        if (password == null || password.length() < 8 || password.chars().noneMatch(Character::isDigit)) {
            return apiError(422, "911", "Unprocessable Entity", "the password needs 8 characters and a digit");
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("email", email);
        String name = string(attributes, "name");
        if (name != null) {
            int space = name.indexOf(' ');
            stored.addProperty("first_name", space < 0 ? name : name.substring(0, space));
            if (space > 0) stored.addProperty("last_name", name.substring(space + 1));
        }
        String id = newResource("users", stored);
        passwords.put(id, password);
        userByLogin.put("email:" + email, id);
        return null;
    }

    /** Null when the password sign-in may go on; otherwise the refusal. */
    private BackendServer.Response checkPassword(String email, String password, String captcha, String hardwareId, BackendServer.Request r) {
        int failed = failures.getOrDefault(email, 0);
        if (failed > 0 && (captcha == null || captcha.isEmpty())) return oauthError(401, "required_captcha", "a captcha is needed after a failed sign-in");
        String userId = userByLogin.get("email:" + email);
        if (userId == null || !passwords.get(userId).equals(password)) {
            failures.put(email, failed + 1);
            return oauthError(401, "invalid_credentials", "email or password is wrong");
        }
        if (hardwareId != null && !knownDevices.contains(userId + "|" + hardwareId)) {
            String trusted = r.header("x-brarilia-token");
            if (trusted == null || !userId.equals(trustedTokens.get(trusted))) {
                String otp = r.header("x-brarilia-otp");
                if (otp == null) {
                    String code = String.format("%06d", Math.floorMod(UUID.randomUUID().hashCode(), 1000000));
                    sentCodes.put(email, code);
                    return oauthError(401, "required_otp", "a one-time code was sent")
                            .header("X-Brarilia-Otp", "required").header("X-Brarilia-Phone", "**" + code.substring(4));
                }
                if (!otp.equals(sentCodes.get(email))) return oauthError(401, "invalid_otp", "the one-time code is wrong");
                sentCodes.remove(email);
            }
            knownDevices.add(userId + "|" + hardwareId);
        }
        failures.remove(email);
        return null;
    }

    private BackendServer.Response trust(BackendServer.Response response, String userId, BackendServer.Request r) {
        if (!"true".equals(r.header("x-brarilia-browser-trusted"))) return response;
        String trusted = UUID.randomUUID().toString();
        trustedTokens.put(trusted, userId);
        return response.header("x-brarilia-token", trusted);
    }

    private String socialUser(String provider, String token) {
        String name = provider.replace("_auth", "").replace("gg", "google").replace("fb", "facebook").replace("apl", "apple");
        // The Google and Facebook sign-in stand-ins hand out "google-token:EMAIL:RANDOM" and
        // "facebook-token:EMAIL:RANDOM": the account is the e-mail, whichever token it got.
        String[] standIn = token.split(":");
        String email = standIn.length == 3 && standIn[0].equals(name + "-token") ? standIn[1] : null;
        String key = name + ":" + (email != null ? email : token);
        String userId = userByLogin.get(key);
        if (userId == null) {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("email", email != null ? email : token + "@" + name + ".example");
            userId = newResource("users", attributes);
            userByLogin.put(key, userId);
        }
        return userId;
    }

    // --- tokens and sessions

    private Session newSession(String userId, String deviceId) {
        Session s = new Session();
        s.userId = userId;
        s.deviceId = deviceId;
        s.accessToken = UUID.randomUUID().toString();
        s.refreshToken = UUID.randomUUID().toString();
        accessTokens.put(s.accessToken, s);
        refreshTokens.put(s.refreshToken, s);
        return s;
    }

    private static JsonObject tokenJson(Session s) {
        JsonObject token = new JsonObject();
        token.addProperty("access_token", s.accessToken);
        token.addProperty("refresh_token", s.refreshToken);
        // expires_in always reports 3600, but no session here ever expires. An access token stays
        // valid until logout, or until its session's refresh token is used, whereas an OAuth
        // server refuses an access token once its advertised lifetime has passed.
        token.addProperty("expires_in", ACCESS_SECONDS);
        token.addProperty("token_type", "bearer");
        return token;
    }

    private Session session(BackendServer.Request r) {
        String authorization = r.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return accessTokens.get(authorization.substring(7));
    }

    private interface SessionWork {
        BackendServer.Response run(Session s) throws Exception;
    }

    private synchronized BackendServer.Response withSession(BackendServer.Request r, boolean temporaryToo, SessionWork work) throws Exception {
        Session s = session(r);
        if (s == null) return oauthError(401, "invalidated_token", "the access token is not valid");
        if (!temporaryToo && s.userId == null) return oauthError(401, "invalid_client", "this token has no user");
        return work.run(s);
    }

    private BackendServer.Response withUser(BackendServer.Request r, SessionWork work) throws Exception {
        return withSession(r, false, work);
    }

    /**
     * Only the shape of the Basic credentials is checked: a client id containing "/" before the
     * colon, and a secret that is not empty. No credentials are stored or compared here, so any
     * well-formed pair passes, unlike an OAuth server, which authenticates the client against the
     * credentials it issued.
     */
    private static boolean clientCredentials(BackendServer.Request r) {
        String authorization = r.header("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) return false;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int slash = credentials.indexOf('/');
        int colon = credentials.indexOf(':');
        return slash > 0 && colon > slash + 1 && colon < credentials.length() - 1;
    }

    // --- request and answer helpers

    private static Map<String, String> signature(String header) {
        Map<String, String> out = new HashMap<>();
        if (header == null) return out;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && eq < part.length() - 1) out.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return out;
    }

    private static String[] password(String authenticate) {
        if (authenticate == null || !authenticate.startsWith("password ")) return null;
        String pair = new String(Base64.getDecoder().decode(authenticate.substring(9)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon <= 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        if (body == null || body.startsWith("{")) return out;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String country(BackendServer.Request r) {
        String language = r.header("Accept-Language");
        if (language != null && language.length() >= 5 && language.charAt(2) == '-') return language.substring(3, 5).toUpperCase();
        return "US";
    }

    private static JsonObject body(BackendServer.Request r) {
        if (r.body == null || r.body.isEmpty() || !r.body.trim().startsWith("{")) return new JsonObject();
        return JsonParser.parseString(r.body).getAsJsonObject();
    }

    private static JsonObject attributes(JsonObject document) {
        JsonElement data = document.get("data");
        if (data == null || !data.isJsonObject()) return document.has("attributes") ? document.getAsJsonObject("attributes") : new JsonObject();
        JsonElement attributes = data.getAsJsonObject().get("attributes");
        return attributes != null && attributes.isJsonObject() ? attributes.getAsJsonObject() : new JsonObject();
    }

    private JsonObject attributes(String id) {
        return resources.get(id).getAsJsonObject("attributes");
    }

    private static String relation(JsonObject document, String name) {
        JsonElement data = document.get("data");
        if (data == null || !data.isJsonObject()) return null;
        JsonElement relationships = data.getAsJsonObject().get("relationships");
        if (relationships == null || !relationships.isJsonObject() || !relationships.getAsJsonObject().has(name)) return null;
        return string(relationships.getAsJsonObject().getAsJsonObject(name).getAsJsonObject("data"), "id");
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value instanceof JsonNull || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static BackendServer.Response ok(Object body) {
        return new BackendServer.Response(200, body.toString());
    }

    private static BackendServer.Response created(Object body) {
        return new BackendServer.Response(201, body.toString());
    }

    private static BackendServer.Response refused(String detail) {
        return apiError(403, "license_refused", "Forbidden", detail);
    }

    private static BackendServer.Response oauthError(int status, String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return new BackendServer.Response(status, body.toString());
    }

    private static BackendServer.Response apiError(int status, String code, String title, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("code", code);
        error.addProperty("title", title);
        error.addProperty("detail", detail);
        com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new BackendServer.Response(status, body.toString());
    }
}
