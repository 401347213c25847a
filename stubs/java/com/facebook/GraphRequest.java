// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The Graph "me" request: answers, on the main thread, the fields asked for of the account the
 * token belongs to (id, first_name, last_name, email). Without a token it answers an error.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // No network call is made here, unlike the SDK: the answer is built on the spot from the
        // token's e-mail, with the part before '@' as both name and first_name and an empty
        // last_name.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accessToken == null) {
                callback.onCompleted(null, new GraphResponse(null, "An active access token must be used"));
                return;
            }
            JSONObject me = new JSONObject();
            String email = accessToken.getEmail();
            String name = email.substring(0, email.indexOf('@'));
            String fields = parameters.getString("fields", "id,name");
            List<String> asked = Arrays.asList(fields.split(","));
            try {
                put(me, asked, "id", accessToken.getUserId());
                put(me, asked, "name", name);
                put(me, asked, "first_name", name);
                put(me, asked, "last_name", "");
                put(me, asked, "email", email);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(me, new GraphResponse(me, null));
        });
    }

    private static void put(JSONObject me, List<String> asked, String field, String value) throws JSONException {
        if (asked.contains(field)) {
            me.put(field, value);
        }
    }
}
