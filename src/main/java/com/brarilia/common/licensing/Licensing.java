package com.brarilia.common.licensing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.UserProfile;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.backend.oe.OeRequest;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.backend.oe.RESTRequest;
import com.brarilia.common.database.Settings;
import com.brarilia.common.licensing.events.CheckLicensingResultsEvent;
import com.brarilia.common.licensing.models.PurchaseExtraInfo;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.licensing.models.restful.DataContainer;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseArray;
import com.brarilia.common.licensing.models.restful.SingleLicenseResponse;
import com.brarilia.common.licensing.models.server.CreateLicensePayload;
import com.brarilia.common.licensing.models.server.ProcessPurchasePayload;
import com.brarilia.common.licensing.models.server.ProcessPurchaseResponse;
import com.brarilia.common.licensing.models.server.TrialRequestPayload;
import com.brarilia.common.licensing.models.server.TrialResponse;
import com.brarilia.common.licensing.utils.ProductType;
import com.brarilia.common.utils.AccessTokenUtil;
import com.brarilia.oauth2.utils.OAuthApiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Licensing component.<br>
 * Provides methods to query for and update license information, as well as to request trial
 * licenses.<br> The component uses OeRequestQueue to perform queries.
 */
public class Licensing {
    private static final String TAG = Licensing.class.getName();

    private static final String LICENSES_RESOURCE = "licenses";
    private static final String APPS_RESOURCE = "apps";
    private static final String PROCESS_PURCHASE = "processWalletSubscription";
    private static final int LICENSING_TIMEOUT = 5000;
    private static final int TRIAL_DURATION = 15;

    /**
     * Request specific license info from the backend. Update local license info with the result.
     * @param context activity context
     * @param licenseId id of the license to be updated
     * @param language preferred language (unused)
     */
    @Deprecated
    public static void updateLicense(final Context context, final String licenseId, String language) {
        updateLicense(context, licenseId);
    }

    /**
     * Request specific license info from the backend. Update local license info with the result.
     * @param context activity context
     * @param licenseId id of the license to be updated
     */
    public static void updateLicense(final Context context, final String licenseId) {
        Log.d(TAG, "updateLicense licenseId: " + licenseId);
        // An empty id returns before any request, and no callback fires.
        if (TextUtils.isEmpty(licenseId)) {
            return;
        }
        queryLicense(context, licenseId, new Response.Listener<SingleLicenseResponse>() {
            @Override
            public void onResponse(SingleLicenseResponse response) {
                Log.d(TAG, "queryLicense onResponse " + response);

                if (response == null) {
                    return;
                }

                License license = response.getLicense();
                addOrReplaceLocalLicense(license);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "queryLicense onErrorResponse " + WebUtility.getHTTPErrorCode(error) +
                        ", " + WebUtility.getMessage(error));
            }
        });
    }

    /**
     * Request specific license info from the backend. This method only works for logged in user.
     * @param context activity context
     * @param licenseId the id of the requested license
     * @param listener a listener to receive the result
     * @param errorListener a listener to receive an error
     */
    public static void queryLicense(final Context context,
                                    String licenseId, Response.Listener<SingleLicenseResponse> listener,
                                    Response.ErrorListener errorListener) {

        String accessToken = AccessTokenUtil.generateToken();
        // Without a token neither listener is called, so callers get no result at all.
        if (TextUtils.isEmpty(accessToken)) {
            Log.e(TAG, "queryLicense failed - empty access token");
            return;
        }
        // replace() strips every "/android" in the base URL, not only a trailing one, before the
        // resource path is added.
        String url = String.format("%s%s/%s/?%s", Backend.BACKEND_URL.replace("/android", ""),
                                   LICENSES_RESOURCE, licenseId, "access_token=" + accessToken);
        RESTRequest<SingleLicenseResponse> request = new RESTRequest<SingleLicenseResponse>(url, SingleLicenseResponse.class, listener, errorListener);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Request user licenses info from the backend. This method only works for logged in user;
     * without an access token no request is sent.
     * @param context activity context
     * @param callback callback which delivers success/error states
     * @return the request url
     */
    public static String queryLicenses(Context context, LicensesCallback callback) {
        String accessToken = AccessTokenUtil.generateToken();
        String requestUrl = String.format("%s%s/?%s",
                                          Backend.BACKEND_URL.replace("/android", ""),
                                          LICENSES_RESOURCE,
                                          "access_token=" + accessToken);

        if (!TextUtils.isEmpty(accessToken)) {
            LicensesInternalCallback licensesResultCallback = new LicensesInternalCallback(callback);
            RESTRequest<LicenseArray> serverRequest = new RESTRequest<LicenseArray>(requestUrl,
                                                                                    LicenseArray.class,
                                                                                    licensesResultCallback,
                                                                                    licensesResultCallback);
            OeRequestQueue.getInstance(context).add(serverRequest);
        }

        return requestUrl;
    }

    /**
     * Passes a null oauthToken, so the generated access token is used.
     */
    public static void queryLicensesByStatus(Context context, String status, final LicensesCallback licensesCallback) {
        queryLicensesByStatus(context, status, null, licensesCallback);
    }

    public static void queryLicensesByStatus(Context context, String status, String oauthToken, final LicensesCallback licensesCallback) {
        Log.d(TAG, "queryLicensesByStatus");

        String accessToken = AccessTokenUtil.generateToken();
        String newAccessToken = oauthToken;

        // An explicit oauthToken takes precedence. The generated access token is used only when it
        // is null or empty.
        if (!TextUtils.isEmpty(newAccessToken)) {
            Log.i(TAG, "user new oauth token");
        } else {
            newAccessToken = accessToken;
        }

        // Both tokens empty: returns without calling licensesCallback.
        if (TextUtils.isEmpty(newAccessToken)) {
            Log.e(TAG, "queryLicensesByStatus failed - empty access token");
            return;
        }

        LicensesInternalCallback licensesResultCallback = new LicensesInternalCallback(licensesCallback);
        String requestUrl = String.format("%s%s?filter[status]=%s&access_token=%s", Backend.BACKEND_URL.replace("/android", ""),
                                          LICENSES_RESOURCE, status, newAccessToken);

        // The token is masked so it does not reach the log. If the token is empty, replace() would
        // instead insert the marker between every character.
        Log.d(TAG, "requestUrl= " + requestUrl.replace(newAccessToken, "<token>"));

        RESTRequest<LicenseArray> serverRequest = new RESTRequest<LicenseArray>(requestUrl, LicenseArray.class, licensesResultCallback,
                                                                                licensesResultCallback);
        OeRequestQueue.getInstance(context).add(serverRequest);
    }

    /**
     * Unlike the async variants, the sync calls never fall back to a generated token. They need an
     * explicit oauthToken.
     */
    public static CallResult<List<License>> queryLicensesByStatusSync(Context context, String status, String oauthToken) {
        if (TextUtils.isEmpty(oauthToken)) {
            return new CallResult.Error(-1, "empty oauth token");
        }

        String requestUrl = String
                .format("%s%s?filter[status]=%s&access_token=%s", Backend.BACKEND_URL.replace("/android", ""),
                        LICENSES_RESOURCE, status, oauthToken);

        RequestFuture<LicenseArray> future = RequestFuture.newFuture();
        LicenseArray response;

        Log.d(TAG, "requestUrl= " + requestUrl.replace(oauthToken, "<token>"));

        RESTRequest<LicenseArray> serverRequest = new RESTRequest<LicenseArray>(requestUrl, LicenseArray.class, future, future);
        OeRequestQueue.getInstance(context).add(serverRequest);

        try {
            // Blocks the calling thread for up to 15 seconds. A null response makes getLicenses()
            // throw, and the generic catch turns that into an Error result.
            response = future.get(15, TimeUnit.SECONDS);
            List<License> licenses = LicensesInternalCallback.processLicenses(response.getLicenses());
            return new CallResult.Success<List<License>>(licenses);
        } catch (InterruptedException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation interrupted");
        } catch (ExecutionException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation execution exception");
        } catch (TimeoutException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation timed out");
        } catch (Exception e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation general error " + e.getMessage());
        }
    }

    public static CallResult<List<License>> queryBestLicenseSync(Context context, String oauthToken, String appId) {

        if (TextUtils.isEmpty(oauthToken)) {
            return new CallResult.Error(-1, "empty oauth token");
        }

        // Asks for active licenses of the given app service, filtered by best expiration. appId is
        // inserted without URL encoding.
        String requestUrl = String.format("%s%s?filter[best_expiration]=1&filter[status]=active&filter[app.service]=%s&access_token=%s",
                Backend.BACKEND_URL.replace("/android", ""),
                LICENSES_RESOURCE, appId, oauthToken);

        RequestFuture<LicenseArray> future = RequestFuture.newFuture();
        LicenseArray response;

        Log.d(TAG, "requestUrl= " + requestUrl.replace(oauthToken, "<token>"));

        RESTRequest<LicenseArray> serverRequest = new RESTRequest<LicenseArray>(requestUrl, LicenseArray.class, future, future);
        OeRequestQueue.getInstance(context).add(serverRequest);

        try {
            response = future.get(15, TimeUnit.SECONDS);
            List<License> licenses = LicensesInternalCallback.processLicenses(response.getLicenses());
            return new CallResult.Success<List<License>>(licenses);
        } catch (InterruptedException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation interrupted");
        } catch (ExecutionException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation execution exception");
        } catch (TimeoutException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation timed out");
        } catch (Exception e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation general error " + e.getMessage());
        }
    }

    public static CallResult<DataContainer> queryAppsByIdSync(Context context, String idApp, String oauthToken) {
        if (TextUtils.isEmpty(oauthToken)) {
            return new CallResult.Error(-1, "empty oauth token");
        }

        String requestUrl = String
                .format("%s%s/%s?access_token=%s", Backend.BACKEND_URL.replace("/android", ""),
                        APPS_RESOURCE, idApp, oauthToken);

        DataContainer response = null;
        RequestFuture<DataContainer> future = RequestFuture.newFuture();
        Log.d(TAG, "url= " + requestUrl.replace(oauthToken, "<token>"));
        RESTRequest<DataContainer> serverRequest = new RESTRequest<DataContainer>(requestUrl, DataContainer.class, future, future);
        OeRequestQueue.getInstance(context).add(serverRequest);

        try {
            response = future.get(15, TimeUnit.SECONDS);
            return new CallResult.Success<DataContainer>(response);
        } catch (InterruptedException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation interrupted");
        } catch (ExecutionException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation execution exception");
        } catch (TimeoutException e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation timed out");
        } catch (Exception e) {
            Log.e(TAG, "error during request", e);
            return new CallResult.Error(-1, "operation general error " + e.getMessage());
        }
    }

    /**
     * Request the backend to process a completed purchase on behalf of the user. The result is
     * delivered via execution of a callback method.
     * @param context activity context
     * @param purchase The purchase just completed
     * @param verifiedSku The sku just purchased
     * @param appId The application id
     * @param productType The product type just purchased
     * @param autoRenewable If the subscription is an auto renewable subscription or not
     * @param callback Callback which delivers success/error state
     */
    public static void processPurchase(Context context,
                                       Purchase purchase,
                                       SkuDetails verifiedSku,
                                       String appId,
                                       ProductType productType,
                                       boolean autoRenewable,
                                       ProcessPurchaseCallback callback) {
        ProcessPurchaseInternalCallback processPurchaseCallback =
                new ProcessPurchaseInternalCallback(context, appId, callback);

        ProcessPurchasePayload payload = new ProcessPurchasePayload(context, purchase, verifiedSku, appId, productType, autoRenewable);
        // Purchase processing goes to BACKEND_URL with its "/android" part intact, unlike the
        // license queries. It is the only request here given LICENSING_TIMEOUT.
        String urlRequest = Backend.BACKEND_URL + PROCESS_PURCHASE;
        OeRequest<ProcessPurchaseResponse> request =
                new OeRequest<ProcessPurchaseResponse>(urlRequest, payload, ProcessPurchaseResponse.class,
                                                       processPurchaseCallback, processPurchaseCallback, LICENSING_TIMEOUT);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Request a trial license from the backend. The result is delivered via execution of a
     * callback method.
     * @param context activity context
     * @param trialAppId id of the app the trial is requested for
     * @param callback Callback which delivers success/error state
     */
    @Deprecated
    public static void requestTrialLicense(Context context, String trialAppId, TrialRequestCallback callback) {
        TrialRequestInternalCallback requestCallback = new TrialRequestInternalCallback(context, trialAppId, callback);
        TrialRequestPayload payload = new TrialRequestPayload(context, trialAppId);

        // Trial requests use the same endpoint as purchases and are told apart by the payload
        // type. No explicit timeout is passed here.
        String urlRequest = Backend.BACKEND_URL + PROCESS_PURCHASE;
        OeRequest<TrialResponse> request =
                new OeRequest<TrialResponse>(urlRequest, payload, TrialResponse.class, requestCallback, requestCallback);

        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Send request for new license with OTC code. This method only works for logged in user.
     * Result is delivered via execution of a callback method. This method will not be executed if
     * the user is not logged in.
     * @param context activity context
     * @param appName The application id (unused)
     * @param otcCode The OTC activation code
     * @param createTransactionCallback Callback which delivers success/error state
     */
    @Deprecated
    public static void createLicenseWithOtcCode(Context context,
                                                String appName,
                                                String otcCode,
                                                CreateTransactionCallback createTransactionCallback) {
        createLicenseWithOtcCode(context, otcCode, createTransactionCallback);
    }

    /**
     * Send request for new license with OTC code. This method only works for logged in user.
     * Result is delivered via execution of a callback method. This method will not be executed if
     * the user is not logged in.
     * @param context activity context
     * @param otcCode The OTC activation code
     * @param createTransactionCallback Callback which delivers success/error state
     */
    public static void createLicenseWithOtcCode(Context context,
                                                String otcCode,
                                                CreateTransactionCallback createTransactionCallback) {
        CreateLicensePayload createLicensePayload = new CreateLicensePayload("activation-codes", otcCode);
        CreateLicenseInternalCallback internalCallback = new CreateLicenseInternalCallback(context, createTransactionCallback);

        // The token is checked after the payload and callback are built. On an empty token the
        // callback is never invoked.
        String newAccessToken = AccessTokenUtil.generateToken();
        if (TextUtils.isEmpty(newAccessToken)) {
            Log.e(TAG, "createLicenseWithOtcCode failed - empty access token");
            return;
        }

        HashMap<String, String> headers = getHeaders(newAccessToken);
        // License creation uses REST_BACKEND_URL with OAuth headers, not an access_token query
        // parameter.
        String urlRequest = Backend.REST_BACKEND_URL + LICENSES_RESOURCE;
        HashMap<String, Object> payload = createLicensePayload.getPayload();
        OeRequest<DataContainer> request = new OeRequest<DataContainer>(urlRequest, headers, payload, DataContainer.class,
                                                                        internalCallback, internalCallback);
        OeRequestQueue.getInstance(context).add(request);
    }

    /**
     * Get the last locally cached user licenses.
     * @return a list of {@link com.brarilia.common.licensing.models.restful.License}
     * @see #queryLicenses(Context, LicensesCallback)
     */
    public static List<License> loadCachedLicenses() {
        // Returns whatever Settings last stored. No network request is made.
        return Settings.readLicenses();
    }

    /**
     * Replaces current local cache of local licenses with a new one.
     * @param licenses a list of {@link com.brarilia.common.licensing.models.restful.License}
     */
    public static void saveLicensesInCache(final List<License> licenses) {
        // Overwrites the whole cache. Licenses not in the list are dropped.
        Settings.saveLicenses(licenses);
    }

    public static License generateLicense(String appId, boolean isEval) {
        return generateLicense(appId, isEval, null);
    }

    public static License generateLicense(String appId, boolean isEval, String dataString) {
        // The 30L keeps the product in long: 30 * 24 * 3600 * 1000 = 2,592,000,000, which is above
        // Integer.MAX_VALUE (2,147,483,647) and would overflow as int. The default expiry is 30
        // days from now.
        String expiryDate = License.iso8601format.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 *
                                                                                               1000));

        // A parseable dataString replaces the 30-day default with the parsed date itself, with no
        // offset added. An unparseable one keeps the default.
        if (dataString != null) {
            try {
                Date purchaseDate = License.serverFormat.parse(dataString);
                expiryDate = License.iso8601format.format(purchaseDate.getTime());
            } catch (ParseException ignored) {
            }
        }

        // The three %s slots take appId, expiryDate and the license type, in that order. appId
        // goes in without escaping, so a quote in it breaks the JSON and the method returns null.
        String additionalDataTemplate = "{\"relationships\": {\"app\": {\"data\": {\"type\": \"apps\", \"id\": \"%s\"}}, " +
                "\"user\": {\"data\": {\"type\": \"users\", \"id\": 0}}}, " +
                "\"attributes\": {\"runtime_unit\": \"months\", \"expiration_date\": \"%s\", \"key\": \"\", " +
                "\"devices_limit\": 1, \"runtime\": 240, \"type\": \"%s\"}, " +
                "\"type\": \"licenses\", \"id\": \"generated-at-purchase\"}";

        String jsonContent = String.format(additionalDataTemplate, appId, expiryDate,
                isEval ? "eval" : "paid");
        try {
            return new Gson().fromJson(jsonContent, License.class);
        } catch (JsonSyntaxException je) {
            return null;
        }
    }

    private static void addOrReplaceLocalLicense(License license) {
        Log.d(TAG, "addOrReplaceLocalLicense " + license);

        // A response without a license leaves the cache untouched and posts no event.
        if (license == null) {
            return;
        }
        String licenseId = license.getId();
        boolean licenseExists = false;

        // readLicenses must return a modifiable list, because the loop below calls set() and add()
        // on it.
        final List<License> licenses = Settings.readLicenses();
        final int licensesLen = licenses.size();

        // Find and replace old license with the updated one
        for (int i = 0; i < licensesLen; ++i) {
            // licenseExists is reassigned on every pass, so after the loop it is true only if the
            // break was taken. Only the first license with a matching id is replaced.
            licenseExists = licenseId.equals(licenses.get(i).getId());
            Log.d(TAG, "check license id: " + licenses.get(i).getId());
            if (licenseExists) {
                licenses.set(i, license);
                break;
            }
        }

        if (!licenseExists) {
            licenses.add(license);
        }

        Log.d(TAG, "Existing licenseExists? " + licenseExists);

        // Saving before posting the event lets subscribers that read Settings see the updated
        // list.
        Settings.saveLicenses(licenses);

        EventBus.getDefault().post(new CheckLicensingResultsEvent(true, null));
    }

    public static String generatePurchaseExtraInfo(String gid_guid) {
        UserProfile userProfile = UserProfile.load();
        // Without a stored profile, the Brarilia account field is the empty string rather than null.
        PurchaseExtraInfo extraInfo = new PurchaseExtraInfo(userProfile != null ? userProfile.getEmail()
                : "", gid_guid);
        Log.i(TAG, "brariliaAccount=" + extraInfo.getBrariliaAccount() + " googleAccount=" + extraInfo.getGoogleAccount());
        Gson gson = new Gson();
        // Base64.DEFAULT inserts line breaks. decodePurchaseExtraInfo decodes with the same flag,
        // so the two must stay paired. getBytes() uses the platform default charset, and the
        // decode side uses the same one.
        return Base64.encodeToString(gson.toJson(extraInfo).getBytes(), Base64.DEFAULT);
    }

    /**
     * Compare developerPayload of received purchase with developerPayload of initiated purchase.
     * @param p - Purchase object
     * @param developerPayload - String developer payload
     * @return true if payloads are the same, false otherwise
     */
    public static boolean verifyDeveloperPayload(Purchase p, String developerPayload) {
        // A null developerPayload argument yields false. A purchase whose own payload is null
        // throws instead.
        return p.getDeveloperPayload().equals(developerPayload);
    }

    public static PurchaseExtraInfo decodePurchaseExtraInfo(String extraInfoString) {
        try {
            String json = new String(Base64.decode(extraInfoString, Base64.DEFAULT));
            Gson gson = new Gson();
            return gson.fromJson(json, PurchaseExtraInfo.class);
        } catch (JsonSyntaxException | IllegalArgumentException e) {
            Log.d("LicenseUtil", "decodePurchaseExtraInfo => malformed json string: " + extraInfoString, e);
        }

        return null;
    }

    /**
     * Checks if a {@link Subscription} is valid or not
     * @param subscription The subscription to check
     * @return true if is valid, false otherwise
     */
    public static boolean isSubscriptionValid(Subscription subscription) {
        Log.d(TAG, "isSubscriptionValid " + subscription);

        if (subscription == null) {
            return false;
        }

        // Only enabled subscriptions with a parseable, non-null expire date can be valid. Every
        // other path returns false.
        boolean isPremium = subscription.getEnabled();
        Log.d(TAG, "processSubscriptionRuntime isPremium " + isPremium);
        if (isPremium) {
            String expireDateStr = subscription.getExpireDate();
            Log.d(TAG, "processSubscriptionRuntime expireDate " + expireDateStr);

            if (expireDateStr != null) {
                // The date is parsed in the default time zone at midnight. Only the date part is
                // read, so a trailing time part is ignored.
                SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
                Date convertedDate = null;
                try {
                    convertedDate = formater.parse(expireDateStr);
                    Date today = Calendar.getInstance().getTime();
                    long diff = convertedDate.getTime() - today.getTime();
                    // Integer division drops any part day, so the check needs at least one full
                    // day left. An expiry of "2030-01-02" (midnight, local time) checked at 10:00
                    // the day before gives diff = 14 h, which is 0 days, so the result is false.
                    long numOfDaysBetween = diff / (1000 * 60 * 60 * 24);
                    if (numOfDaysBetween > 0) {
                        return true;
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Problem parsing date", e);
                }
            }
        }

        return false;
    }

    private static HashMap<String, String> getHeaders(String accessToken) {
        // The headers are built for REST_BACKEND_URL, matching the URL used in
        // createLicenseWithOtcCode.
        String authorization = OAuthApiUtils.getAuthorisation(accessToken);

        HashMap<String, String> headers = OAuthApiUtils.getCommonHeader(authorization, Backend.REST_BACKEND_URL);

        Log.i(TAG, "[headers]=$headers");
        return headers;
    }
}
