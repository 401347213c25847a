// Stand-in for Google Cloud Messaging's InstanceID (play-services-gcm/iid, not served): no Google servers here.
// A token is made on the device once per sender and scope and kept, as GCM keeps a registration until it is deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.stand_in";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Made on the device; the library fetches the token from Google's servers.
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    /**
     * Unlike the library, there is no server call and no IOException: only the kept token goes.
     */
    public synchronized void deleteToken(String authorizedEntity, String scope) {
        prefs.edit().remove("token|" + authorizedEntity + "|" + scope).commit();
    }
}
