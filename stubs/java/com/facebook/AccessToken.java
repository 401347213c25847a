// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Facebook access token of the signed-in user. The stand-in's tokens read
 * "facebook-token:EMAIL:RANDOM", so the backend stand-in can tell whose token it is.
 */
public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final String email;
    private final Set<String> permissions;

    public AccessToken(String token, String userId, String email, Set<String> permissions) {
        this.token = token;
        this.userId = userId;
        this.email = email;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        AccessTokenTracker.notifyChanged(old, accessToken);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The e-mail address of the account (stand-in only; the Graph "me" request returns it). */
    String getEmail() {
        return email;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + "}";
    }
}
