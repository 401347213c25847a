package com.brarilia.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the account site's web sign-in page that SsoWebActivity shows. GET /LANG/auth/login
 * (client_id and anon_token in the query) answers a form: email, password and the anonymous token.
 * Its POST signs in through the account (OAuth) area on the anonymous token's device, sets the
 * session cookies the app reads (prod_mobile_sso, prod_mobile_refresh_sso, prod_mobile_lifetime_sso)
 * and redirects to ssocommand://mobile.authentication_done; a wrong email or password answers the
 * form again with an error.
 */
public final class SsoLoginPages {

    static final String DONE = "ssocommand://mobile.authentication_done";

    /** Adds the sign-in page's routes to the server; sign-ins go to the given account area. */
    public static void register(BackendServer server, OAuthApi accounts) {
        server.route("GET", "/([a-z]{2})/auth/login", r -> r.query.getOrDefault("client_id", "").isEmpty()
                        ? CampaignPages.html(400, "<h1>Unknown client</h1>")
                        : form(r.match.group(1), r.query.getOrDefault("anon_token", ""), null))
                .route("POST", "/([a-z]{2})/auth/login", r -> signIn(accounts, r));
    }

    private static BackendServer.Response signIn(OAuthApi accounts, BackendServer.Request request) throws JSONException {
        Map<String, String> fields = fields(request.body);
        String anonymousToken = fields.getOrDefault("anon_token", "");
        JSONObject session = accounts.webSession(anonymousToken, fields.getOrDefault("email", ""), fields.getOrDefault("password", ""));
        if (session == null) {
            return form(request.match.group(1), anonymousToken, "Wrong email or password.");
        }
        return new BackendServer.Response(302, null).header("Location", DONE)
                .cookie("prod_mobile_sso=" + session.getString("access_token") + "; Path=/")
                .cookie("prod_mobile_refresh_sso=" + session.getString("refresh_token") + "; Path=/")
                .cookie("prod_mobile_lifetime_sso=" + session.getLong("expires_in") + "; Path=/");
    }

    private static BackendServer.Response form(String language, String anonymousToken, String error) {
        return CampaignPages.html(200, "<h1>Sign in</h1>"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/" + language + "/auth/login\">"
                + "<input type=\"hidden\" name=\"anon_token\" value=\"" + anonymousToken + "\">"
                + "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private static Map<String, String> fields(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private SsoLoginPages() {
    }
}
