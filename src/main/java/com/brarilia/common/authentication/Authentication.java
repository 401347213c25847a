/*
 * Uploads this device's GCM token to the older device API with a PUT request through the shared
 * OeRequestQueue. The server device id and the token come from Settings, and a fresh access token
 * comes from AccessTokenUtil. All three must be non-empty, or the call only logs and returns. The
 * answer is logged and then passed on to the caller's listeners.
 */
package com.brarilia.common.authentication;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.backend.oe.OeRequest;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.database.Settings;
import com.brarilia.common.utils.AccessTokenUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Calls of the older device API about this device's registration.
 */
public class Authentication {

    private static final String TAG = Authentication.class.getSimpleName();
    /**
     * Filled in order with the API root, the server device id and the access token. The root must
     * end with a slash, because none is added before devices.
     */
    private static final String GCM_ENDPOINT = "%sdevices/%s/gcm?access_token=%s";

    /**
     * Sends the stored GCM token of this device to the backend. Nothing is sent while the device
     * has no server id or no token; the listeners (either may be null) hear the answer.
     */
    public static void sendRegistrationIdToServer(Context context, final Response.Listener<JsonObject> listener,
                                                  final Response.ErrorListener errorListener) {
        String serverDeviceId = Settings.readDeviceId();
        String gcmId = Settings.readGCMId();
        String accessToken = AccessTokenUtil.generateToken();
        // In this early return neither listener is called, so a caller relying on a callback hears
        // nothing.
        if (TextUtils.isEmpty(serverDeviceId) || TextUtils.isEmpty(gcmId) || TextUtils.isEmpty(accessToken)) {
            Log.e(TAG, "sendRegistrationIdToServer skipped: no server device id, GCM id or token");
            return;
        }
        // replace removes every "/android" in BACKEND_URL. For example, a base ending in
        // api/android/ becomes api/, which gives api/devices/42/gcm?access_token=t.
        String url = String.format(GCM_ENDPOINT, Backend.BACKEND_URL.replace("/android", ""), serverDeviceId, accessToken);
        HashMap<String, String> payload = new HashMap<>();
        payload.put("gcmId", gcmId);
        // This flat map is serialised by OeRequest into a JSON object with gcmId and senderId
        // keys.
        payload.put("senderId", Settings.getGcmSenderId());
        OeRequest<JsonObject> request = new OeRequest<>(Request.Method.PUT, url, payload, JsonObject.class,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        Log.d(TAG, "GCM id sent");
                        if (listener != null) listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "GCM id not sent: " + WebUtility.getHTTPErrorCode(error));
                        if (errorListener != null) errorListener.onErrorResponse(error);
                    }
                });
        OeRequestQueue.getInstance(context).add(request);
    }
}
