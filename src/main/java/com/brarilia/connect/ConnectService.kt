/*
 * Maps each Connect endpoint to a Retrofit method; calling one only builds a Call, and nothing
 * goes over the network until the caller executes or enqueues it. Paths are relative, so they
 * resolve against the base URL of the Retrofit instance that creates this interface. The auth
 * methods send client credentials and a signature as headers and return AuthResources, and the
 * oauth methods exchange an AuthorizationGrant for an OAuthToken. The rest read and change
 * resources by id, by filter map or through the "me" paths, and several pairs of methods send
 * identical requests.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.ActionResourceArray
import com.brarilia.connect.model.AppEventResource
import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.AppResource
import com.brarilia.connect.model.AppResourceArray
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.CodeResource
import com.brarilia.connect.model.DeploymentUrlResource
import com.brarilia.connect.model.DeviceLocationResource
import com.brarilia.connect.model.DeviceLocationResourceArray
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.DeviceResourceArray
import com.brarilia.connect.model.LicenseResource
import com.brarilia.connect.model.LicenseResourceArray
import com.brarilia.connect.model.OAuthToken
import com.brarilia.connect.model.TransactionResource
import com.brarilia.connect.model.UserResource
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The Connect REST API. Calls without an Authorization argument get the stored bearer token from
 * AuthorizationInterceptor. A null header or query value is left out of the request.
 */
interface ConnectService {

    // auth: single-call sign-ins; the client credentials authorise them
    @POST("auth/anonymous")
    fun registerAnonymously(
        @Header("Authorization") authenticationContext: String,
        @Header("X-Brarilia-Client-Signature") clientSignature: String
    ): Call<AuthResources>

    /**
     * Sends the same two client headers as the anonymous sign-in plus X-Brarilia-Authenticate,
     * with the new user's details as the JSON body.
     */
    @POST("auth/register")
    fun registerWithEmail(
        @Header("Authorization") authenticationContext: String,
        @Header("X-Brarilia-Client-Signature") clientSignature: String,
        @Header("X-Brarilia-Authenticate") authenticate: String,
        @Body userResource: UserResource
    ): Call<AuthResources>

    /**
     * The captcha header value is the CodeResource turned into text by Retrofit's string
     * conversion, by default its toString. Each otpHeaders entry becomes its own header, and an
     * empty map adds none.
     */
    @POST("auth/email")
    fun loginWithEmail(
        @Header("Authorization") authenticationContext: String,
        @Header("X-Brarilia-Client-Signature") clientSignature: String,
        @Header("X-Brarilia-Authenticate") authenticate: String,
        @Header("X-Brarilia-Captcha") codeResource: CodeResource?,
        @HeaderMap otpHeaders: Map<String, String>
    ): Call<AuthResources>

    /**
     * Same headers as the e-mail login; only the path differs.
     */
    @POST("auth/google")
    fun loginWithGoogle(
        @Header("Authorization") authenticationContext: String,
        @Header("X-Brarilia-Client-Signature") clientSignature: String,
        @Header("X-Brarilia-Authenticate") authenticate: String,
        @Header("X-Brarilia-Captcha") codeResource: CodeResource?,
        @HeaderMap otpHeaders: Map<String, String>
    ): Call<AuthResources>

    @POST("auth/facebook")
    fun loginWithFacebook(
        @Header("Authorization") authenticationContext: String,
        @Header("X-Brarilia-Client-Signature") clientSignature: String,
        @Header("X-Brarilia-Authenticate") authenticate: String,
        @Header("X-Brarilia-Captcha") codeResource: CodeResource?,
        @HeaderMap otpHeaders: Map<String, String>
    ): Call<AuthResources>

    /**
     * Like the other provider logins, plus a redirect_uri query parameter, which is non-null and
     * so always sent.
     */
    @POST("auth/apple")
    fun loginWithApple(
        @Header("Authorization") authenticationContext: String,
        @Header("X-Brarilia-Client-Signature") clientSignature: String,
        @Header("X-Brarilia-Authenticate") authenticate: String,
        @Header("X-Brarilia-Captcha") codeResource: CodeResource?,
        @Query("redirect_uri") redirectUri: String,
        @HeaderMap otpHeaders: Map<String, String>
    ): Call<AuthResources>

    /**
     * Carries no captcha or OTP headers, unlike the e-mail and provider logins.
     */
    @POST("auth/ctoken")
    fun loginWithCToken(
        @Header("Authorization") authenticationContext: String,
        @Header("X-Brarilia-Client-Signature") clientSignature: String,
        @Header("X-Brarilia-Authenticate") authenticate: String
    ): Call<AuthResources>

    // auth: the OAuth token endpoint
    @POST("oauth")
    fun getTemporaryToken(
        @Header("Authorization") basicAuthorization: String,
        @Body authGrant: AuthorizationGrant
    ): Call<OAuthToken>

    /**
     * Identical on the wire to getTemporaryToken: both POST the grant to oauth with one
     * Authorization header, so the server can tell them apart only by that header and the grant.
     */
    @POST("oauth")
    fun getPermanentToken(
        @Header("Authorization") authorization: String,
        @Body authGrant: AuthorizationGrant
    ): Call<OAuthToken>

    /**
     * Adds the OTP entries as extra headers to the same token request.
     */
    @POST("oauth")
    fun getPermanentToken(
        @Header("Authorization") authorization: String,
        @Body authGrant: AuthorizationGrant,
        @HeaderMap otpHeaders: Map<String, String>
    ): Call<OAuthToken>

    /**
     * The fixed OAuthRefresh header is the only thing that sets this request apart from the
     * two-argument getPermanentToken.
     */
    @Headers("OAuthRefresh: true")
    @POST("oauth")
    fun refreshToken(
        @Header("Authorization") basicToken: String,
        @Body authorizationGrant: AuthorizationGrant
    ): Call<OAuthToken>

    /**
     * Posts an empty body, so the session to end is named only by the Authorization header.
     */
    @POST("logout")
    fun logout(): Call<ResponseBody>

    /**
     * Sends both tokens as a form-encoded body instead; both fields are non-null and so always
     * present.
     */
    @FormUrlEncoded
    @POST("logout")
    fun logout(
        @Field("access_token") accessToken: String,
        @Field("refresh_token") refreshToken: String
    ): Call<ResponseBody>

    // users
    @POST("users")
    fun createUser(@Header("Authorization") authorization: String, @Body userResource: UserResource): Call<UserResource>

    /**
     * Sends the same PATCH users/me as updateMe.
     */
    @PATCH("users/me")
    fun updateUser(@Body userResource: UserResource): Call<UserResource>

    @GET("users/me")
    fun me(): Call<UserResource>

    /**
     * Same GET users/me request as me().
     */
    @GET("users/me")
    fun getMe(): Call<UserResource>

    @PATCH("users/me")
    fun updateMe(@Body userResource: UserResource): Call<UserResource>

    /**
     * The reply is parsed as a user resource rather than left as a raw body.
     */
    @POST("users/me/verification-email")
    fun resendEmailVerification(@Query("captcha") captchaToken: String?): Call<UserResource>

    // devices
    @POST("devices")
    fun createDevice(@Body deviceResource: DeviceResource): Call<DeviceResource>

    /**
     * Same request as the other createDevice, but with an Authorization header that the caller
     * chooses.
     */
    @POST("devices")
    fun createDevice(@Header("Authorization") authorization: String, @Body deviceResource: DeviceResource): Call<DeviceResource>

    /**
     * Retrofit URL-encodes id and puts it in place of {id}.
     */
    @GET("devices/{id}")
    fun getDevice(@Path("id") id: String): Call<DeviceResource>

    /**
     * Each map entry becomes a name=value query parameter; an empty map sends a plain GET devices.
     */
    @GET("devices")
    fun getDevices(@QueryMap filters: Map<String, String>): Call<DeviceResourceArray>

    @PATCH("devices/{id}")
    fun updateDevice(@Path("id") id: String, @Body deviceResource: DeviceResource): Call<DeviceResource>

    /**
     * Returns the raw OkHttp ResponseBody, which the caller must close after a successful call.
     */
    @DELETE("devices/{id}")
    fun deleteDevice(@Path("id") id: String): Call<ResponseBody>

    @GET("devices/me")
    fun myDevice(): Call<DeviceResource>

    /**
     * Same GET devices/me request as myDevice().
     */
    @GET("devices/me")
    fun getMyDevice(): Call<DeviceResource>

    @PATCH("devices/me")
    fun updateMyDevice(@Body deviceResource: DeviceResource): Call<DeviceResource>

    // app instances
    @POST("app-instances")
    fun createAppInstance(@Body appInstanceResource: AppInstanceResource): Call<AppInstanceResource>

    @GET("app-instances/{id}")
    fun getAppInstance(@Path("id") id: String): Call<AppInstanceResource>

    /**
     * Filters work as in getDevices.
     */
    @GET("app-instances")
    fun getAppInstances(@QueryMap filters: Map<String, String>): Call<AppInstanceResourceArray>

    @PATCH("app-instances/{id}")
    fun updateAppInstance(@Path("id") id: String, @Body appInstanceResource: AppInstanceResource): Call<AppInstanceResource>

    /**
     * Like the other deletes, yields a raw body that must be closed.
     */
    @DELETE("app-instances/{id}")
    fun deleteAppInstance(@Path("id") id: String): Call<ResponseBody>

    // licenses
    @GET("licenses/{id}")
    fun getLicense(@Path("id") id: String): Call<LicenseResource>

    @GET("licenses")
    fun getLicenses(@QueryMap filters: Map<String, String>): Call<LicenseResourceArray>

    @POST("licenses")
    fun createLicense(@Body licenseResource: LicenseResource): Call<LicenseResource>

    // actions
    @GET("actions/{id}")
    fun getAction(@Path("id") id: String): Call<ActionResource>

    @GET("actions")
    fun getActions(@QueryMap filters: Map<String, String>): Call<ActionResourceArray>

    @POST("actions")
    fun createAction(@Body actionResource: ActionResource): Call<ActionResource>

    @PATCH("actions/{id}")
    fun updateAction(@Path("id") id: String, @Body actionResource: ActionResource): Call<ActionResource>

    @DELETE("actions/{id}")
    fun deleteAction(@Path("id") id: String): Call<ResponseBody>

    // device locations
    @GET("device-locations/{id}")
    fun getDeviceLocation(@Path("id") id: String): Call<DeviceLocationResource>

    /**
     * Filters work as in getDevices; the reply parses into a DeviceLocationResourceArray.
     */
    @GET("device-locations")
    fun getDeviceLocations(@QueryMap filters: Map<String, String>): Call<DeviceLocationResourceArray>

    @POST("device-locations")
    fun createDeviceLocation(@Body deviceLocation: DeviceLocationResource): Call<DeviceLocationResource>

    @PATCH("device-locations/{id}")
    fun updateDeviceLocation(@Path("id") id: String, @Body deviceLocation: DeviceLocationResource): Call<DeviceLocationResource>

    @DELETE("device-locations/{id}")
    fun deleteDeviceLocation(@Path("id") id: String): Call<ResponseBody>

    // transactions, events, deployments, apps
    @POST("transactions")
    fun createTransaction(@Body transactionResource: TransactionResource): Call<TransactionResource>

    /**
     * Unlike the other create calls, the reply is not parsed, and the raw body must be closed.
     */
    @POST("app-events")
    fun createAppEvent(@Body appEventResource: AppEventResource): Call<ResponseBody>

    @POST("deployments")
    fun createDeployment(@Body deploymentUrlResource: DeploymentUrlResource): Call<DeploymentUrlResource>

    @GET("apps")
    fun getApps(@QueryMap filters: Map<String, String>): Call<AppResourceArray>

    @GET("apps/{id}")
    fun getApp(@Path("id") id: String): Call<AppResource>

    // ping
    @GET("ping")
    fun ping(): Call<AppInstanceResource>

    /**
     * With basic authorization the reply stays a raw body, whereas the header-less ping parses an
     * AppInstanceResource.
     */
    @GET("ping")
    fun ping(@Header("Authorization") basicAuthorization: String): Call<ResponseBody>

    /**
     * Declared as Call<String>, so the Retrofit instance needs a converter that yields String for
     * this reply.
     */
    @GET("ping/backend")
    fun pingBackend(): Call<String>
}
