// Stand-in for the Facebook SDK: see LoginManager.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/** A successful Facebook login. */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return accessToken.getPermissions();
    }
}
