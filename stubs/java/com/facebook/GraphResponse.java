// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

import org.json.JSONObject;

/** The answer of a Graph request. */
public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getError() {
        return error;
    }
}
