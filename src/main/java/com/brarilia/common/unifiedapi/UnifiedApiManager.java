/*
 * Builds JSON:API resources for the backend's users and devices endpoints, serializes them with a
 * JSONApiConverter and sends them as Volley JSON requests with a caller-supplied Authorization
 * value. Responses are converted back into JSONApiObject before reaching the listener.
 * getUserWithCredentials narrows that result further to the first User resource. All requests go
 * through the private fetchJson and the queue passed to the constructor.
 */
package com.brarilia.common.unifiedapi;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.id.HardwareIdentifiers;
import com.brarilia.common.unifiedapi.Models.Device;
import com.brarilia.common.unifiedapi.Models.Partner;
import com.brarilia.common.unifiedapi.Models.User;
import com.brarilia.common.utils.DeviceInfo;
import com.gustavofao.jsonapi.JSONApiConverter;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Models.Resource;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnifiedApiManager {
    private static final String DEVICES_ENDPOINT = "devices";
    private static final String USERS_ENDPOINT = "users";
    private static final String DEVICE_TYPE_TABLET = "tablet";
    private static final String DEVICE_TYPE_PHONE = "phone";

    private static final String TAG = "oauth";

    private JSONApiConverter mApiConverter;
    private RequestQueue mRequestQueue;
    private Context mContext;
    private String mMainUrl;

    public UnifiedApiManager(Context context, String mainUrl, RequestQueue queue) {
        // Registers User and Device as the resource classes the converter maps, for both
        // serializing requests and parsing responses.
        mApiConverter = new JSONApiConverter(User.class, Device.class);
        mMainUrl = mainUrl;
        // The queue is not created here; OauthManager passes its own, so both classes post to one
        // queue.
        mRequestQueue = queue;
        mContext = context;
    }

    /**
     * Device
     */

    public void createDevice(final String authorization, Response.Listener<JSONApiObject> networkResultListener, Response.ErrorListener errorListener) {
        // Describes this handset: partner id, encoded hardware id, model, manufacturer, locale
        // country and form factor. It is then posted to the devices endpoint with the caller's
        // authorization.
        Device device = new Device();

        device.setPartner(getPartner());

        try {
            // The identifier's UTF-8 bytes are Base64-encoded with DEFAULT flags. If getBytes
            // throws, the hardware id stays unset and the request is still sent.
            device.setHardwareId(Base64.encodeToString(HardwareIdentifiers.getId(mContext, HardwareIdentifiers.ID_TYPE.BRARILIA).getBytes("UTF-8"), Base64.DEFAULT));
        } catch (UnsupportedEncodingException e) {
        }
        device.setName(Build.MODEL);
        device.setOs("android");
        device.setCountry(new DeviceInfo(mContext).getLocaleObject().getCountry());
        device.setBrand(Build.MANUFACTURER);
        device.setModel(Build.MODEL);
        // DeviceInfo.isTablet alone decides between "tablet" and "phone".
        device.setType(DeviceInfo.isTablet(mContext)? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE);

        fetchJson(authorization, device, DEVICES_ENDPOINT, Request.Method.POST, networkResultListener, errorListener);
    }

    /**
     * User
     */

    private Partner getPartner() {
        // Only the id is set; it comes from GeneralPrefs on each call.
        Partner partner = new Partner();
        partner.setId(GeneralPrefs.getPartnerId(mContext));

        return partner;
    }

    /**
     * Template for every user this class creates: partner, plus country and language from the
     * device locale.
     */
    private User getAnonymousUser() {
        User user = new User();
        user.setPartner(getPartner());
        user.setCountry(new DeviceInfo(mContext).getLocaleObject().getCountry());
        user.setLanguage(new DeviceInfo(mContext).getLocaleObject().getLanguage());
        return user;
    }

    public void createAnonymousUser(final String authorization, Response.Listener<JSONApiObject> networkResultListener, Response.ErrorListener errorListener) {
        User user = getAnonymousUser();

        fetchJson(authorization, user, USERS_ENDPOINT, Request.Method.POST, networkResultListener, errorListener);
    }

    public void createUserWithCredentials(final String authorization, String email, String password, Response.Listener<JSONApiObject> networkResultListener, Response.ErrorListener errorListener) {
        // Starts from the anonymous template so the new user has the same partner and locale
        // fields, and adds email and password.
        User user = getAnonymousUser();
        user.setEmail(email);
        user.setPassword(password);

        fetchJson(authorization, user, USERS_ENDPOINT, Request.Method.POST, networkResultListener, errorListener);
    }

    /**
     * A GET to the users endpoint with no body; the user returned depends only on the
     * authorization header. A response is turned into exactly one callback: a User, or one of the
     * two errors below.
     */
    public void getUserWithCredentials(final String authorization, final Response.Listener<User> networkResultListener, final Response.ErrorListener errorListener) {
        fetchJson(authorization, null, USERS_ENDPOINT, Request.Method.GET, new Response.Listener<JSONApiObject>() {
                      @Override
                      public void onResponse(JSONApiObject response) {
                          // Example: data holding a Device followed by a User returns the User;
                          // data holding only Devices gives "User not found"; null or empty data
                          // gives "No data received".
                          if (response.getData() != null && response.getData().size() > 0) {
                              // return the first user resource
                              for (Resource data: response.getData()) {
                                  if (data instanceof User) {
                                      networkResultListener.onResponse((User)data);
                                      return;
                                  }
                              }

                              // These locally made VolleyErrors carry no network response, so
                              // callers cannot read an HTTP status from them.
                              errorListener.onErrorResponse(new VolleyError("User not found"));
                              return;
                          }

                          errorListener.onErrorResponse(new VolleyError("No data received"));
                      }
                  },
                errorListener);
    }


    /**
     * Shared by every request here. A null resource, as in the GET above, means a request with no
     * body.
     */
    private void fetchJson(final String authorization, Resource resource, final String endpoint, final int method,
                           final Response.Listener<JSONApiObject> networkResultListener,
                           Response.ErrorListener errorListener) {

        try {
            // Serialization runs before the request is built, so a JSONException means nothing is
            // queued.
            // a resource that cannot be serialized is reported through the error listener
            final JSONObject body = resource != null ? getRequestBodyForResource(resource) : null;

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                    (method, mMainUrl + endpoint, body, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, "Response " + endpoint + " " + response);

                            // The response is passed through its string form because the converter
                            // parses JSON text, not a JSONObject.
                            JSONApiObject jsonApiObject = mApiConverter.fromJson(response.toString());
                            networkResultListener.onResponse(jsonApiObject);
                        }
                    }, errorListener) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Log.d(TAG, "Url " + mMainUrl + endpoint);
                            // Authorization and common headers come from UnifiedApiUtils, so these
                            // requests carry the same header set as OauthManager's oauth requests.
                            Map<String, String> header = UnifiedApiUtils.getCommonHeader(authorization, mMainUrl);
                            Log.d(TAG, body == null ? "Body null" : "Body set");
                            return header;
                        }
                    };
                mRequestQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            // Serialization failures reach the same error listener as network failures, wrapped
            // with the original exception as the cause.
            errorListener.onErrorResponse(new VolleyError("Json Exception", e));
        }
    }

    private JSONObject getRequestBodyForResource(Resource resource) throws JSONException {
        // Converter output is re-parsed into a JSONObject because JsonObjectRequest takes its body
        // in that form.
        String body = mApiConverter.toJson(resource);
        return new JSONObject(body);
    }
}
