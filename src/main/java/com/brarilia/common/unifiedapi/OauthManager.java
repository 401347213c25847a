/*
 * Obtains an OAuth access token from the REST backend, stores it in shared preferences and can
 * then fetch the signed-in user. Every sign-in entry point first runs the anonymous chain: get a
 * client-credentials token or reuse the stored one, create an anonymous user and a device with it,
 * then exchange it under grant_type authorization_code and save the result. The credential, Google
 * and Facebook methods wrap their own OauthListener around that chain; on its success they post
 * one more grant to the same oauth endpoint and overwrite the stored token. reportSuccessUser then
 * reads that token back to fetch the user. All requests go through one Volley queue, which is also
 * handed to UnifiedApiManager, and results arrive only through OauthListener callbacks.
 */
package com.brarilia.common.unifiedapi;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.unifiedapi.Models.User;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.gustavofao.jsonapi.Models.JSONApiObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; the anonymous chain and each sign-in wrapper communicate through the
 * token saved in preferences rather than through fields.
 */
public class OauthManager {

    private static final String TAG = OauthManager.class.getSimpleName();

    private static final String OAUTH_SECRET_KEY = "OAUTH_SECRET";
    /**
     * Preferences key for the current access token; saveOauthToken writes it and getPermanentToken
     * reads it, so each successful grant replaces the previous token.
     */
    private static final String OAUTH_TOKEN_KEY = "oauth";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static OauthManager INSTANCE = null;

    /**
     * Request URLs are built by appending a path straight onto this value, for example "oauth" or
     * "users", with no separator added.
     */
    private String mMainUrl =  Backend.REST_BACKEND_URL;
    private RequestQueue mRequestQueue;
    private Context mContext;
    private UnifiedApiManager mUnifiedApiManager;

    /**
     * Synchronized so two threads calling at once cannot create two instances; the context passed
     * on later calls is ignored.
     */
    public static synchronized OauthManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new OauthManager(context);
        }
        return INSTANCE;
    }

    /**
     * Keeps only the application context so the singleton does not hold on to an Activity. Calling
     * getRequestQueue here creates the queue once, and UnifiedApiManager receives that same queue.
     */
    private OauthManager(Context context) {
        Log.d(TAG, mMainUrl);
        mContext = context.getApplicationContext();
        mUnifiedApiManager = new UnifiedApiManager(mContext, mMainUrl, getRequestQueue(mContext));
    }

    /**
     * Runs the anonymous chain: temporary token, anonymous user, device, authorization_code
     * exchange, save. With willAuth false the listener gets a new empty User and no further
     * request is made. With true, reportSuccessUser fetches the backend's user with the saved
     * token. Each failing step ends the chain with a single onAuthError and skips the remaining
     * steps.
     */
    public void anonymousOauth(final OauthListener responseCallback, final boolean willAuth) {

        // notify the user of log in fail
        final Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Shared by user creation and device creation, so transport failures in either
                // step report the same "unknown_error" code with Volley's message.
                responseCallback.onAuthError("unknown_error", volleyError.getMessage());
            }
        };

        // listener that waits for the temporary token to be fetched
        Response.Listener<String> temporaryTokenListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String temporaryToken) {
                Log.d(TAG, "Temporary token is " + (temporaryToken != null ? "present" : "missing"));

                // A null from fetchTemporaryOauthToken on a JSON or transport failure, and an
                // empty string from a response without access_token, both end up in the else
                // branch.
                if (temporaryToken != null && !temporaryToken.isEmpty()) {
                    // The same bearer value is used for user creation, device creation and the
                    // exchange below. When a token was already stored, this is that stored token
                    // rather than a fresh client-credentials one.
                    final String authorisation = "Bearer " + temporaryToken;

                    // listener that waits for user creation
                    Response.Listener<JSONApiObject> onUserCreatedListener = new Response.Listener<JSONApiObject>() {
                        @Override
                        public void onResponse(JSONApiObject userResponse) {
                            // A JSON:API error list inside a successful HTTP response is turned
                            // into readable text here, because Volley only calls the error
                            // listener for transport or HTTP failures.
                            if (userResponse.hasErrors()) {
                                // really bad - there is an error getting user from temporary token
                                responseCallback.onAuthError("unknown_error", UnifiedApiUtils.getReadableErrorReport(userResponse.getErrors()));
                            } else {
                                // create device
                                mUnifiedApiManager.createDevice(authorisation, new Response.Listener<JSONApiObject>() {
                                    @Override
                                    public void onResponse(JSONApiObject deviceResponse) {
                                        // notify the creation of device listener
                                        if (deviceResponse.hasErrors()) {
                                            // really bad - there is an error creating the device with the temporary token
                                            responseCallback.onAuthError("unknown_error", UnifiedApiUtils.getReadableErrorReport(deviceResponse.getErrors()));
                                        } else {
                                            // Only grant_type is put in the body; the bearer
                                            // header built above is the other input to the
                                            // exchange.
                                            JSONObject request = new JSONObject();
                                            try {
                                                request.put("grant_type", "authorization_code");
                                                fetchJson(authorisation, request, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject permanentResponse) {

                                                        // optString gives "" when access_token is absent, so
                                                        // the empty check below covers both a missing and an
                                                        // empty token.
                                                        String oauthToken = permanentResponse.optString("access_token");

                                                        if (!oauthToken.isEmpty()) {
                                                            // Saved before either branch runs, because
                                                            // reportSuccessUser and the sign-in wrappers read
                                                            // the token back from preferences, not from this
                                                            // variable.
                                                            saveOauthToken(oauthToken);

                                                            // The empty User carries no backend data; only the
                                                            // willAuth path asks the server for the real user.
                                                            if (!willAuth) {
                                                                User user = new User();
                                                                responseCallback.onAuthSuccess(user);
                                                            } else {
                                                                reportSuccessUser(responseCallback);
                                                            }
                                                        } else {
                                                            // Backend OAuth errors are passed on as the error
                                                            // and error_description fields, each "" if absent.
                                                            responseCallback.onAuthError(permanentResponse.optString("error"), permanentResponse.optString("error_description"));
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError volleyError) {
                                                        responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                // something is really wrong, we should never get here
                                                Log.e(TAG, "This should never happen", e);
                                                responseCallback.onAuthError("unknown_error", e.getMessage());
                                            }
                                        }
                                    }
                                }, loginErrorListener);
                            }
                        }
                    };

                    // create anonoymous user
                    mUnifiedApiManager.createAnonymousUser(authorisation, onUserCreatedListener, loginErrorListener);
                } else {
                    responseCallback.onAuthError("unknown_error", "No temporary token fetched");
                }

            }
        };

        // fetch temporary token
        fetchTemporaryOauthToken(temporaryTokenListener);
    }

    /**
     * Runs the anonymous chain with willAuth true, so a user fetch happens there first and the
     * User it yields is not used here. Then it posts a user with these credentials, exchanges them
     * under grant_type password, saves the new token and fetches the user again with it.
     */
    public void loginOauth(final String email, final String password, final OauthListener responseCallback) {

        final OauthListener anonymousOauthResult = new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {
                // This is the token the anonymous chain has just saved; the user-creation request
                // is authorised with it.
                final String permanentToken = getPermanentToken();
                final String authorisation = "Bearer " + permanentToken;

                mUnifiedApiManager.createUserWithCredentials(authorisation, email, password, new Response.Listener<JSONApiObject>() {
                    @Override
                    public void onResponse(JSONApiObject userResponse) {

                        // JSON:API errors from user creation, such as a backend rejection of the
                        // account, stop the chain before any password grant is sent.
                        if (userResponse.hasErrors()) {
                            // really bad - there is an error creating the user
                            responseCallback.onAuthError("unknown_error", UnifiedApiUtils.getReadableErrorReport(userResponse.getErrors()));

                        } else {
                            JSONObject request = new JSONObject();
                            try {
                                // The password grant carries the credentials in the JSON body, and
                                // the bearer header holds the anonymous token.
                                request.put("grant_type", "password");
                                request.put("email", email);
                                request.put("password", password);

                                fetchJson(authorisation, request, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject userResponse) {
                                        // The account's token replaces the anonymous one before
                                        // reportSuccessUser reads it back from preferences.
                                        String oauthToken = userResponse.optString("access_token");
                                        if (!oauthToken.isEmpty()) {
                                            saveOauthToken(oauthToken);
                                            reportSuccessUser(responseCallback);
                                        } else {
                                            // we have an error here
                                            responseCallback.onAuthError(userResponse.optString("error"), userResponse.optString("error_description"));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        // we have an error
                                        responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                                    }
                                });
                            } catch (JSONException e) {
                                // something is really wrong, we should never get here
                                Log.e(TAG, "This should never happen", e);
                                responseCallback.onAuthError("unknown_error", e.getMessage());
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // we have an error
                        responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                    }
                });

            }

            // Errors from the anonymous chain reach the caller unchanged, including backend error
            // codes from its token exchange.
            @Override
            public void onAuthError(String errorCode, String message) {
                // we have an error
                responseCallback.onAuthError(errorCode, message);
            }
        };

        // fetch temporary token
        anonymousOauth(anonymousOauthResult, true);
    }

    /**
     * Same shape as loginOauth but no user-creation request is made: after the anonymous chain it
     * goes straight to the password grant with these credentials.
     */
    public void registerOauth(final String email, final String password, final OauthListener responseCallback) {

        final OauthListener anonymousOauthResult = new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {
                JSONObject request = new JSONObject();
                try {
                    request.put("grant_type", "password");
                    request.put("email", email);
                    request.put("password", password);

                    // Read inside onAuthSuccess so it picks up the token the anonymous chain saved
                    // just before this callback.
                    final String authorisation = "Bearer " + getPermanentToken();

                    fetchJson(authorisation, request, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject userResponse) {
                            String permanentToken = userResponse.optString("access_token");
                            if (!permanentToken.isEmpty()) {
                                saveOauthToken(permanentToken);
                                reportSuccessUser(responseCallback);
                            } else {
                                // we have an error here
                                responseCallback.onAuthError(userResponse.optString("error"), userResponse.optString("error_description"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // we have an error
                            responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    // something is really wrong, we should never get here
                    Log.e(TAG, "This should never happen", e);
                    responseCallback.onAuthError("unknown_error", e.getMessage());
                }

            }

            @Override
            public void onAuthError(String errorCode, String message) {
                // we have an error
                responseCallback.onAuthError(errorCode, message);
            }
        };

        // fetch temporary token
        anonymousOauth(anonymousOauthResult, true);
    }

    /**
     * After the anonymous chain, posts a gg_auth grant with the partner id from GeneralPrefs and
     * the given token, saves the returned access token and reports the user fetched with it.
     */
    public void googleTokenOauth(final String googleToken, String partnerShortName, final OauthListener responseCallback) {

        final OauthListener anonymousOauthResult = new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {
                try {
                    JSONObject request = new JSONObject();

                    request.put("grant_type", "gg_auth");
                    request.put("partner", GeneralPrefs.getPartnerId(mContext));
                    request.put("token", googleToken);

                    // Taken from preferences at this point, so it is the token from the anonymous
                    // chain's authorization_code exchange.
                    final String authorisation = "Bearer " + getPermanentToken();

                    fetchJson(authorisation, request, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject userResponse) {
                            String permanentToken = userResponse.optString("access_token");
                            if (!permanentToken.isEmpty()) {
                                saveOauthToken(permanentToken);
                                reportSuccessUser(responseCallback);
                            } else {
                                // we have an error here
                                responseCallback.onAuthError(userResponse.optString("error"), userResponse.optString("error_description"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // we have an error
                            responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    // something is really wrong, we should never get here
                    Log.e(TAG, "This should never happen", e);
                    responseCallback.onAuthError("unknown_error", e.getMessage());
                }

            }

            @Override
            public void onAuthError(String errorCode, String message) {
                // we have an error
                responseCallback.onAuthError(errorCode, message);
            }
        };

        // fetch temporary token
        anonymousOauth(anonymousOauthResult, true);
    }

    /**
     * Mirrors googleTokenOauth with grant_type fb_auth and the given token; on success the
     * returned token replaces the stored one before the user is fetched.
     */
    public void facebookTokenOauth(final String fbToken, String partnerShortName, final OauthListener responseCallback) {

        final OauthListener anonymousOauthResult = new OauthListener() {
            @Override
            public void onAuthSuccess(User user) {
                try {
                    JSONObject request = new JSONObject();

                    request.put("grant_type", "fb_auth");
                    request.put("partner", GeneralPrefs.getPartnerId(mContext));
                    request.put("token", fbToken);

                    final String authorisation = "Bearer " + getPermanentToken();

                    fetchJson(authorisation, request, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject userResponse) {
                            String permanentToken = userResponse.optString("access_token");
                            if (!permanentToken.isEmpty()) {
                                saveOauthToken(permanentToken);
                                reportSuccessUser(responseCallback);
                            } else {
                                // we have an error here
                                responseCallback.onAuthError(userResponse.optString("error"), userResponse.optString("error_description"));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // we have an error
                            responseCallback.onAuthError("unknown_error", volleyError.getMessage());
                        }
                    });
                } catch (JSONException e) {
                    // something is really wrong, we should never get here
                    Log.e(TAG, "This should never happen", e);
                    responseCallback.onAuthError("unknown_error", e.getMessage());
                }

            }

            @Override
            public void onAuthError(String errorCode, String message) {
                // we have an error
                responseCallback.onAuthError(errorCode, message);
            }
        };

        // fetch temporary token
        anonymousOauth(anonymousOauthResult, true);
    }

    /**
     * Reads the token from preferences at call time, so each caller saves its new token first. On
     * failure the error code is the HTTP status as text, for example a 401 response gives "401".
     */
    private void reportSuccessUser(final OauthListener responseCallback) {
        String permanentToken = getPermanentToken();
        final String authorisation = "Bearer " + permanentToken;

        mUnifiedApiManager.getUserWithCredentials(authorisation, new Response.Listener<User>() {
                                                      @Override
                                                      public void onResponse(User user) {
                                                          responseCallback.onAuthSuccess(user);
                                                      }
                                                  },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // errors raised locally carry no network response
                        String errorCode = error.networkResponse != null
                                ? Integer.toString(error.networkResponse.statusCode) : "unknown_error";
                        // Errors raised by getUserWithCredentials itself, "User not found" and "No
                        // data received", take the "unknown_error" branch above.
                        responseCallback.onAuthError(errorCode, error.getMessage());
                    }
                });
    }

    /**
     * Every OAuth grant in this class is a POST to the oauth endpoint. The authorization argument
     * is the complete header value: "Basic …" for client_credentials, "Bearer …" for the others.
     */
    private void fetchJson(final String authorization, final JSONObject body,
                           Response.Listener<JSONObject> networkResultListener,
                           Response.ErrorListener errorListener) {
        Log.d(TAG, "Oauth request");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, mMainUrl + "oauth", body, networkResultListener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Log.d(TAG, "Url " + mMainUrl + "oauth");
                        // getHeaders runs when Volley sends the request, so the headers are
                        // rebuilt for each send from the captured authorization value.
                        return UnifiedApiUtils.getCommonHeader(authorization, mMainUrl);
                    }
                };
        // Returns the queue created in the constructor, so this request shares the queue with
        // UnifiedApiManager's requests.
        getRequestQueue(mContext).add(jsonObjectRequest);
    }

    /**
     * Always answers through tokenListener exactly once: with the stored token, with the fetched
     * access_token ("" if the response lacks it), or with null on a JSON or transport failure.
     */
    private void fetchTemporaryOauthToken(final Response.Listener<String> tokenListener) {
        // if there is permanent token - use it
        String permanentToken = getPermanentToken();
        // A stored value of length 0 or 1 counts as no token, so a fresh client-credentials
        // request is made.
        if (permanentToken != null && permanentToken.length() > 1) {
            tokenListener.onResponse(permanentToken);
        } else {

            JSONObject body = new JSONObject();
            try {
                body.put("grant_type", "client_credentials");
            } catch (JSONException e) {
                Log.e(TAG, "This should never happen", e);
                tokenListener.onResponse(null);
                return;
            }

            // The secret from GeneralPrefs is appended exactly as stored, with no encoding applied
            // here.
            String authorization = "Basic " + GeneralPrefs.getOauthSecret(mContext);

            fetchJson(authorization, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, "Temp token response received");
                    // No error field is inspected here; a response without access_token yields "",
                    // which anonymousOauth treats as a failure.
                    tokenListener.onResponse(response.optString("access_token"));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.d(TAG, "Temp token VolleyError " + volleyError);
                    tokenListener.onResponse(null);
                }
            });
        }
    }

    private void saveOauthToken(String permanentToken) {
        SharedPreferencesUtilities.putString(mContext, OAUTH_TOKEN_KEY, permanentToken);
    }

    public String getPermanentToken() {
        // Returns whatever the last successful grant saved; callers treat null and short values as
        // missing.
        return SharedPreferencesUtilities.getString(mContext, OAUTH_TOKEN_KEY);
    }

    public RequestQueue getRequestQueue(Context context) {
        // lazy initialize the request queue, the queue instance will be
        // created when it is accessed for the first time
        if (mRequestQueue == null) {
            // Holds the application context so the queue does not keep the caller's Activity
            // alive.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return mRequestQueue;
    }

}
