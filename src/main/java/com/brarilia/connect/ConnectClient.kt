/*
 * Wraps a Retrofit ConnectService in one shared object that signs the app in, keeps the session
 * and offers callback and blocking forms of each API call. init must run first: it fills the
 * lateinit credentials, builds the OkHttp client with connectivity, authorization and logging
 * interceptors and optional certificate pins, and then creates the service. Each callback method
 * launches on an IO scope and hands a ConnectResponse to its callback, while the Sync forms block
 * the calling thread with runBlocking. Both forms go through awaitSync, which maps HTTP results
 * and exceptions to Success or Error. For AuthResources bodies it also saves the token and caches
 * the user, device and app instance ids that later calls fall back on; token refresh is serialized
 * by oauthMutex.
 */
package com.brarilia.connect

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.ActionResourceArray
import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.AppResource
import com.brarilia.connect.model.AppResourceArray
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ActionAttributes
import com.brarilia.connect.model.AppInstanceAttributes
import com.brarilia.connect.model.Data
import com.brarilia.connect.model.DeploymentUrlAttributes
import com.brarilia.connect.model.DeviceAttributes
import com.brarilia.connect.model.DeviceLocationAttributes
import com.brarilia.connect.model.LicenseAttributes
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeploymentUrlResource
import com.brarilia.connect.model.DeviceLocationResource
import com.brarilia.connect.model.DeviceLocationResourceArray
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.DeviceResourceArray
import com.brarilia.connect.model.LicenseResource
import com.brarilia.connect.model.LicenseResourceArray
import com.brarilia.connect.model.OAuthToken
import com.brarilia.connect.model.Resources
import com.brarilia.connect.model.TransactionResource
import com.brarilia.connect.model.AppEventResource
import com.brarilia.connect.model.UserResource
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Manages calls to the Connect API and authorization.
 * Authorization usually follows the following steps:
 *  - user launches an authentication method, example: email/password
 */
object ConnectClient {

    private const val TAG = "ConnectClient"

    /**
     * Formats the transaction date as year-month-day in the device's default time zone. This
     * differs from event timestamps, which convertTimestampToUTCFormatString writes in UTC with a
     * time part.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Assigned only in init. Every API method calls through it, so calling any of them before init
     * throws UninitializedPropertyAccessException.
     */
    lateinit var service: ConnectService
    /**
     * Assigned in init, and its initialization is what isInitialized reports. It holds the saved
     * OAuthToken that refresh, sign-in responses and getOrRegenerateToken read and write, and the
     * same instance is handed to the AuthorizationInterceptor.
     */
    lateinit var tokenPersist: TokenPersist
    /**
     * Assigned in init. refreshTokenSync and awaitSync log through it, while logout writes to
     * android.util.Log directly.
     */
    lateinit var logger: Logger
    /**
     * Used only to build basicToken.
     */
    private lateinit var partnerId: String
    /**
     * Besides basicToken, it is sent in the refresh_token and authorization_code grants.
     */
    internal lateinit var clientId: String
    /**
     * Used only to build basicToken.
     */
    private lateinit var clientSecret: String
    /**
     * Sent as app_id in the client signature of every sign-in call.
     */
    private lateinit var appId: String
    /**
     * Sent in the client signature, set as the service of new app instances and their attributes,
     * and used as the app.service filter when looking up this device's app instance.
     */
    internal lateinit var appService: String
    /**
     * Sent as hardware_id in the client signature, and used to create the device of a new
     * anonymous session.
     */
    internal lateinit var hwId: String
    /**
     * Holds the application context, so appVersion can read package info later without keeping a
     * shorter-lived context alive.
     */
    private lateinit var appContext: Context
    /**
     * Computed once, on first use, from the init credentials, and reading it before init throws.
     * Because lazy caches the value, a second init with other credentials keeps the first header.
     * For example, partner "p", client "c" and secret "s" join to "p/c:s", which encodes to "Basic
     * cC9jOnM=".
     */
    internal val basicToken: String by lazy {
        buildBasicToken(partnerId, clientId, clientSecret)
    }
    /**
     * Read once from the package manager and cached. It ends the client signature as version=…, so
     * the first sign-in call needs init to have set appContext.
     */
    private val appVersion: String by lazy {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
    }
    /**
     * Set by a sign-in response in received, by registerWithEmailInSteps, or by getMyDeviceId.
     * Until then it is uninitialized, which is why buildAppEventResource checks isInitialized
     * before reading it.
     */
    internal lateinit var deviceId: String
    /**
     * Set by a sign-in response in received or by getMyUserId. createTransaction reads it when no
     * email is given, and that read throws if neither has run yet.
     */
    internal lateinit var userId: String
    /**
     * A coroutine lock taken by refreshToken and by registerWithEmailInSteps. A refresh therefore
     * cannot replace the stored token while the step registration is reading and saving tokens.
     */
    internal val oauthMutex = Mutex()
    /**
     * The app instance of the last sign-in; updates and events without an id are about it.
     */
    private var appInstanceId: String? = null
    /**
     * How long an app instance counts as online after a ping: the live ping comes at most 26
     * hours apart.
     */
    internal val myTimeToLiveSeconds = 26 * 60 * 60L
    /**
     * Every launch-based method runs here, so its onResult is called on an IO thread and not on
     * the main thread; only refreshToken switches to Main before calling back. The Job each method
     * returns lets the caller cancel that one call.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    
    //region auth
    /**
     * Refreshes authorization token.
     * @param expiredToken expired token that needs updating
     */
    @Synchronized
    internal fun refreshTokenSync(expiredToken: OAuthToken): ConnectResponse<OAuthToken> {
        try {
            // If a token is stored and it differs from the expired one, another caller has already
            // refreshed it. That stored token is returned without a network call. When nothing is
            // stored, the refresh goes ahead; the comparison uses OAuthToken's equals.
            tokenPersist.load()?.also { storedToken ->
                if (storedToken != expiredToken) {
                    logger.debug(TAG, "token already refreshed. exit early with result")

                    return ConnectResponse.Success(storedToken)
                }
            }
        
            logger.debug(TAG, "token refresh started")
            // Sends a refresh_token grant authorized by the client's Basic header. execute()
            // blocks this thread, which is why refreshToken runs this on Dispatchers.IO.
            val resp = service.refreshToken(
                basicToken = basicToken,
                authorizationGrant = AuthorizationGrant(
                    grantType = "refresh_token",
                    clientId = clientId,
                    refreshToken = expiredToken.refreshToken
                )
            ).execute()
            if (resp.isSuccessful) {
                // The new token takes the expired token's grantType before it is saved. The saved
                // token is what the next caller's early-exit check compares against.
                resp.body()?.also { oAuthToken ->
                    oAuthToken.grantType = expiredToken.grantType
                    tokenPersist.save(oAuthToken)
                    logger.debug(TAG, "token refreshed successfully")
                    return ConnectResponse.Success(oAuthToken)
                } ?: run {
                    // A 2xx response with no body reports its own HTTP code, for example status
                    // "200", instead of one of the ERROR_ codes.
                    logger.error(TAG, "failed to refresh token (null response body)")
                    return ConnectResponse.Error(
                        status = resp.code().toString(),
                        message = resp.message()
                    )
                }
            } else {
                logger.error(TAG, "failed to refresh token (http error)")
                
                // client errors require re-auth of the user
                if (resp.code() in 400..499) {
                    // For example, a 401 or a 400 maps to status "602"
                    // (ERROR_AUTH_INVALID_REAUTH), telling the caller to sign the user in again. A
                    // 5xx skips this branch and falls through to the retryable error at the end.
                    return ConnectResponse.Error(
                        status = ERROR_AUTH_INVALID_REAUTH.toString(),
                        message = "invalid auth & refresh token(might be expired). please re-authenticate user"
                    )
                }
            }
        } catch (e: Exception) {
            // Exceptions from the call or from saving are logged here and then also end in the
            // retryable error below.
            logger.error(TAG, "failed to refresh token (exception)", e)
        }
        
        // Reached for every HTTP failure outside 400..499 and for every caught exception. It gives
        // status "603", and a later retry is allowed.
        return ConnectResponse.Error(
            status = ERROR_REFRESH_FAILED_INTERNAL.toString(),
            message = "refresh of the token failed(server error). retry allowed"
        )
    }

    /**
     * Runs refreshTokenSync under oauthMutex on an IO worker, then calls onResult on the main
     * thread. Callers queued behind a successful refresh take the early exit in refreshTokenSync
     * and get the stored token, so only one refresh request is sent.
     */
    fun refreshToken(
        expiredToken: OAuthToken,
        onResult: (ConnectResponse<OAuthToken>) -> Unit
    ): Job {

        return scope.launch {
            val asyncToken = async(Dispatchers.IO) {
                // withLock releases the mutex when the block returns, including through the
                // labelled return@async. The lock is held only for the refresh itself, not while
                // the callback runs.
                oauthMutex.withLock {
                    return@async refreshTokenSync(expiredToken)
                }
            }
            // Unlike the other async methods here, this one delivers its result on
            // Dispatchers.Main, so onResult may touch UI.
            withContext(Dispatchers.Main) {
                onResult(asyncToken.await())
            }
        }
    }
    

    /**
     * Register client for anonymous type
     */
    fun registerAnonymously(onResult: (ConnectResponse<AuthResources>) -> Unit): Job {


        // Sends only the Basic client credentials and the client signature. A successful
        // AuthResources body goes through received, which saves its token and caches its ids.
        return scope.launch {
            onResult(
                await {
                    service.registerAnonymously(
                        authenticationContext = buildAuthenticationContext(),
                        clientSignature = buildClientSignature()
                    )
                }
            )
        }
    }

    /**
     * Register client for email type
     * @param name name of the user
     * @param emailAddress user email address
     * @param pwd password for the account
     */
    fun registerWithEmail(
        name: String,
        emailAddress: String,
        pwd: String,
        onResult: (ConnectResponse<AuthResources>) -> Unit
    ): Job {


        // Creates and signs in the user in one request. The password authenticate header and the
        // user resource carry the same email and password, and the user resource also carries the
        // name.
        return scope.launch {
            onResult(
                await {
                    service.registerWithEmail(
                        authenticationContext = buildAuthenticationContext(),
                        clientSignature = buildClientSignature(),
                        authenticate = buildAuthenticate(emailAddress, pwd),
                        userResource = buildUserResource(emailAddress, pwd, name)
                    )
                }
            )
        }
    }

    /**
     * Register client for email type in steps: the stored or a new anonymous session creates the
     * user, a password grant signs it in, then this device's app instance is found or created.
     */
    internal suspend fun registerWithEmailInSteps(emailAddress: String, pwd: String, name: String, onResult: (ConnectResponse<AuthResources>) -> Unit) = coroutineScope {
        // Holding oauthMutex for all the steps stops refreshToken from swapping the stored token
        // partway through. Because Mutex is not reentrant, nothing inside this block may call
        // refreshToken and wait for it.
        oauthMutex.withLock {
            // On success, the last step below calls onResult. A failure in any step is handled by
            // guardExceptions, which receives this name and the callback.
            guardExceptions("registerWithEmail", onResult) {
                // get current/new token
                val token = getOrRegenerateToken()
                // Built from the stored token or, when none is stored, from a new anonymous
                // session. Both the user creation and the password grant are authorized with it.
                val authHeader = makeAuthHeader(token)
                // register user with given email address and password
                val user = createUser(authHeader, buildUserResource(emailAddress, pwd, name))
                // use email address as username and password to get an access token
                // users are going to log in using this token
                val oauthToken = getPermanentToken(authHeader, AuthorizationGrant(grantType = "password",
                    userName = emailAddress, password = pwd))
                // Replaces the anonymous token, so later tokenPersist.load() calls return the
                // signed-in user's token.
                tokenPersist.save(oauthToken)
                // get a device instance for current device
                val device = getMyDevice()
                // If the device has no id, deviceId becomes an empty string, and the device filter
                // below then sends that empty value.
                deviceId = device.data?.id ?: ""
                // get an application instance for given app
                val filters = arrayOf(
                    "app.service" to appService,
                    "device" to deviceId
                )
                // Matches on both this app's service and this device, so an instance of another
                // app on the same device is not reused.
                val appInstances = getAppInstances(*filters)
                // reuse the first existing app instance, otherwise create a new one
                val appInstance: AppInstanceResource = if (appInstances.data.isNotEmpty()) {
                    // Wraps the first match's data in a new resource; any further matches are
                    // ignored.
                    AppInstanceResource().apply { data = appInstances.data.first()}
                } else {
                    val appInstance = buildAppInstanceResource(user, device)
                    // Links the new instance to the user created above and the device just
                    // fetched, with appService as its service.
                    createAppInstance(appInstance)
                }
                // This AuthResources is built here and does not pass through received, and no
                // token is put into it. The signed-in token is already in tokenPersist.
                onResult(ConnectResponse.Success(AuthResources(user, device, appInstance)))
            }
        }
    }

    /**
     * The stored token, or a new anonymous session: client credentials, a user and this device,
     * then the authorization_code grant. The new token is saved.
     */
    private suspend fun getOrRegenerateToken(): OAuthToken {
        // Returns a stored token as it is, whatever user it belongs to. A new anonymous session is
        // made only when nothing is stored.
        tokenPersist.load()?.let { return it }
        // Order matters. A client_credentials token obtained with the Basic header authorizes
        // creating an empty user and this hardware's device. The authorization_code grant with
        // clientId then turns that into the session token.
        val tempAuthHeader = makeAuthHeader(getTemporaryToken(basicToken, AuthorizationGrant("client_credentials")))
        // With no arguments, buildUserResource gives a user whose email, password and name are all
        // null.
        createUser(tempAuthHeader, buildUserResource())
        createDevice(tempAuthHeader, buildDeviceResource(hwId))
        // Saved before returning, so if a later step of registerWithEmailInSteps fails, the next
        // attempt reuses this anonymous token instead of creating another user.
        return getPermanentToken(tempAuthHeader, AuthorizationGrant("authorization_code", clientId = clientId))
            .also { tokenPersist.save(it) }
    }

    /**
     * For example, access token "abc" gives "Bearer abc".
     */
    private fun makeAuthHeader(token: OAuthToken): String = "Bearer ${token.accessToken}"

    fun loginWithEmail(
        email: String,
        pwd: String,
        captcha: String? = null,
        otpHeaders: Map<String, String> = emptyMap(),
        onResult: (ConnectResponse<AuthResources>) -> Unit
    ): Job {

        // The captcha becomes a code resource only when one is given, and a null captcha sends
        // none. otpHeaders are passed through unchanged and are empty by default.
        return scope.launch {
            onResult(
                await {
                    service.loginWithEmail(
                        authenticationContext = buildAuthenticationContext(),
                        clientSignature = buildClientSignature(),
                        authenticate = buildAuthenticate(email, pwd),
                        codeResource = captcha?.let { Resources.code(captcha) },
                        otpHeaders = otpHeaders
                    )
                }
            )
        }
    }

    fun loginWithGoogle(
        loginToken: String,
        captcha: String? = null,
        otpHeaders: Map<String, String> = emptyMap(),
        onResult: (ConnectResponse<AuthResources>) -> Unit
    ): Job {

        // Same flow as loginWithEmail, except that it authenticates as "token <loginToken>" and
        // not with a password.
        return scope.launch {
            onResult(
                await {
                    service.loginWithGoogle(
                        authenticationContext = buildAuthenticationContext(),
                        clientSignature = buildClientSignature(),
                        authenticate = buildAuthenticate(loginToken),
                        codeResource = captcha?.let { Resources.code(captcha) },
                        otpHeaders = otpHeaders
                    )
                }
            )
        }
    }

    fun loginWithFacebook(
        loginToken: String,
        captcha: String? = null,
        otpHeaders: Map<String, String> = emptyMap(),
        onResult: (ConnectResponse<AuthResources>) -> Unit
    ): Job {


        // Same flow as loginWithGoogle, using the Facebook login token.
        return scope.launch {
            onResult(
                await {
                    service.loginWithFacebook(
                        authenticationContext = buildAuthenticationContext(),
                        clientSignature = buildClientSignature(),
                        authenticate = buildAuthenticate(loginToken),
                        codeResource = captcha?.let { Resources.code(captcha) },
                        otpHeaders = otpHeaders
                    )
                }
            )
        }
    }

    fun loginWithApple(
        loginToken: String,
        redirectUri: String,
        captcha: String? = null,
        otpHeaders: Map<String, String> = emptyMap(),
        onResult: (ConnectResponse<AuthResources>) -> Unit
    ): Job {


        // Same flow as loginWithGoogle, plus the redirectUri the service asks for.
        return scope.launch {
            onResult(
                await {
                    service.loginWithApple(
                        authenticationContext = buildAuthenticationContext(),
                        clientSignature = buildClientSignature(),
                        authenticate = buildAuthenticate(loginToken),
                        codeResource = captcha?.let { Resources.code(captcha) },
                        redirectUri = redirectUri,
                        otpHeaders = otpHeaders
                    )
                }
            )
        }
    }

    fun loginWithCToken(
        loginToken: String,
        onResult: (ConnectResponse<AuthResources>) -> Unit
    ): Job {


        // Token sign-in with no captcha and no OTP headers; the result still goes through
        // received.
        return scope.launch {
            onResult(
                await {
                    service.loginWithCToken(
                        authenticationContext = buildAuthenticationContext(),
                        clientSignature = buildClientSignature(),
                        authenticate = buildAuthenticate(loginToken)
                    )
                }
            )
        }
    }
    //endregion


    //region application

    fun ping(onResult: (ConnectResponse<AppInstanceResource>) -> Unit): Job {
        // Sends no id or body from here. The AppInstanceResource returned is whatever the service
        // answers for the authorized session.
        return scope.launch {
            onResult(
                await {
                    service.ping()
                }
            )
        }
    }

    /**
     * Similar to [ConnectClient.ping] but returns the raw [String] response of the backend for a
     * more subjectiv evaluation of ping
     *
     */
    fun pingBackend(onResult: (ConnectResponse<String>) -> Unit): Job {
        // Goes through the same awaitSync mapping, so HTTP failures still come back as Error and
        // not as a string body.
        return scope.launch {
            onResult(
                await {
                    service.pingBackend()
                }
            )
        }
    }


    //endregion


    //region users

    /**
     * Retrieves information about currently logged in user
     */
    fun me(onResult: (ConnectResponse<UserResource>) -> Unit): Job {
        // Does not cache anything. getMyUserId is the method that stores userId.
        return scope.launch {
            onResult(
                await {
                    service.me()
                }
            )
        }
    }
    //endregion

    /**
     * Resends the e-mail verification to the user
     */
    fun resendEmailVerification(
        captchaToken: String? = null,
        onResult: (ConnectResponse<UserResource>) -> Unit
    ): Job {
        // A null captchaToken is handed to the service as null.
        return scope.launch {
            onResult(
                await {
                    service.resendEmailVerification(captchaToken)
                }
            )
        }
    }

    //region models

    /**
     * Retrieves information about target device of the user
     */
    fun myDevice(onResult: (ConnectResponse<DeviceResource>) -> Unit): Job {
        // Does not update deviceId. getMyDeviceId is the method that caches it.
        return scope.launch {
            onResult(
                await {
                    service.myDevice()
                }
            )
        }
    }

    fun updateMyDevice(
        apiLevel: Int? = null,
        lockedDevice: Boolean? = null,
        onResult: (ConnectResponse<DeviceResource>) -> Unit
    ): Job {
        // No device id is sent, so the update targets the signed-in device. Only the given fields
        // are filled, and the nulls are left for the service to treat as unchanged.
        return scope.launch {
            onResult(
                await {
                    service.updateMyDevice(
                        deviceResource = buildDeviceResourceBlock(attr = buildDeviceAttributesBlock(
                            apiLevel = apiLevel, lockedDevice = lockedDevice))
                    )
                }
            )
        }
    }

    fun deleteDevice(
        id: String,
        onResult: (ConnectResponse<Any>) -> Unit
    ): Job {
        // The body is typed Any, so success only means a 2xx response with a non-null body.
        return scope.launch {
            onResult(
                await {
                    service.deleteDevice(id)
                }
            )
        }
    }

    /**
     * Create AppInstance resource based on user resource
     * @param state optional state of AppInstance resource (active, inactive)
     */
    fun createAppInstance(
        state: String? = null,
        status: JsonObject? = null,
        fcmToken: String? = null,
        user: UserResource,
        device: DeviceResource,
        onResult: (ConnectResponse<AppInstanceResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    service.createAppInstance(
                        buildAppInstanceResource(
                            user = user,
                            device = device
                        ).also {
                            // Replaces the attributes that buildAppInstanceResource set with a
                            // block holding state, status, fcmToken and appService. If data is
                            // null, the ?. skips this and the resource is sent as built.
                            it.data?.attributes = buildAppInstanceAttributesBlock(
                                state = state,
                                status = status,
                                fcmToken = fcmToken
                            )
                        }
                    )
                }
            )
        }
    }

    /**
     * Retrieves an AppInstance resource by ID
     * @param id appInstanceId
     */
    fun getAppInstance(id: String, onResult: (ConnectResponse<AppInstanceResource>) -> Unit): Job {
        // Fetches by explicit id and does not touch the cached appInstanceId.
        return scope.launch {
            onResult(
                await {
                    service.getAppInstance(id)
                }
            )
        }
    }

    /**
     * Retrieves App Instances that you created/have access to
     * @param filters which can be used to filter the collection
     */
    fun getAppInstances(
        filters: List<Pair<String, String>> = emptyList(),
        onResult: (ConnectResponse<AppInstanceResourceArray>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // toMap keeps the last value for a repeated key. For example, [("state","a"),
                    // ("state","b")] sends state=b.
                    service.getAppInstances(filters.toMap())
                }
            )
        }
    }

    /**
     * Retrieves App Instances that you created/have access to
     * @param filters which can be used to filter the collection
     */
    @Throws(InterruptedException::class)
    fun getAppInstancesSync(
        filters: List<Pair<String, String>> = emptyList()
    ): ConnectResponse<AppInstanceResourceArray> = runBlocking {

            // runBlocking holds the caller until the call returns, and awaitSync runs the call on
            // that same thread. On Android's main thread the network access is refused, and this
            // returns a "-1" error.
            return@runBlocking awaitSync {
                service.getAppInstances(filters.toMap())
            }
        
    }

    /**
     * Updates an appInstance
     * @param newState new state that will be applied
     * @param customStatus status object that will be awaliable for retrieval
     * @param fcmId firebase cloud messaging id for backend push notifications
     */
    fun updateAppInstance(
        newState: State = State.ACTIVE,
        customStatus: JsonObject? = null,
        fcmId: String? = null,
        version: String? = null,
        onResult: (ConnectResponse<AppInstanceResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    service.updateAppInstance(
                        id = appInstanceId.orEmpty(),
                        appInstanceResource = buildAppInstanceResourceBlock(
                            attr = buildAppInstanceAttributesBlock(
                                state = newState.state,
                                status = customStatus,
                                fcmToken = fcmId,
                                version = version
                            )
                        )
                    )
                }
            )
        }
    }
    //endregion

    //region devices

    /**
     * Retrieves Devices that you created/have access to
     */
    fun getDevices(
        filters: List<Pair<String, String>> = emptyList(),
        onResult: (ConnectResponse<DeviceResourceArray>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // Same filter rules as getAppInstances: a repeated key keeps its last value.
                    service.getDevices(filters.toMap())
                }
            )
        }
    }

    /**
     * Retrieves Devices that you created/have access to synchronously
     */
    @Throws(InterruptedException::class)
    fun getDevicesSync(
        filters: List<Pair<String, String>> = emptyList()
    ): ConnectResponse<DeviceResourceArray> = runBlocking {
        // Blocking form; the call runs on the calling thread.
        return@runBlocking awaitSync {
            service.getDevices(filters.toMap())
        }
    }
    //endregion

    //region licenses

    /**
     * Retrieves Licenses that you created/have access to
     */
    fun getLicenses(
        filters: List<Pair<String, String>> = emptyList(),
        onResult: (ConnectResponse<LicenseResourceArray>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // Same filter rules as getAppInstances.
                    service.getLicenses(filters.toMap())
                }
            )
        }
    }

    /**
     * Retrieves Licenses that you created/have access to synchronously
     */
    @Throws(InterruptedException::class)
    fun getLicensesSync(
        filters: List<Pair<String, String>> = emptyList()
    ): ConnectResponse<LicenseResourceArray> = runBlocking {
        // Blocking form; the call runs on the calling thread.
        return@runBlocking awaitSync {
            service.getLicenses(filters.toMap())
        }
    }
    //endregion

    //region actions

    fun getAction(id: String, onResult: (ConnectResponse<ActionResource>) -> Unit): Job {
        return scope.launch {
            onResult(
                await {
                    service.getAction(id)
                }
            )
        }
    }

    fun getActions(
        filters: List<Pair<String, String>> = emptyList(),
        onResult: (ConnectResponse<ActionResourceArray>) -> Unit
    ): Job {
        // Filters are sent as query pairs after toMap.
        return scope.launch {
            onResult(
                await {
                    service.getActions(filters.toMap())
                }
            )
        }
    }

    fun createAction(
        action: String,
        appInstanceId: String,
        deviceId: String,
        customData: JsonObject = JsonObject(),
        onResult: (ConnectResponse<ActionResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // Uses the appInstanceId and deviceId passed in by the caller, not the cached
                    // ones. customData defaults to an empty JSON object.
                    service.createAction(
                        buildActionResource(
                            deviceId = deviceId,
                            appInstanceId = appInstanceId,
                            action = action,
                            customData = customData
                        )
                    )
                }
            )
        }
    }

    fun updateAction(
        id: String,
        error: String? = null,
        errorDesc: String? = null,
        newStatus: String? = null,
        customData: JsonObject? = null,
        relationshipDeviceId: String? = null,
        onResult: (ConnectResponse<ActionResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // The named arguments select the update overload of buildActionResource, which
                    // sends only the status, error and custom fields plus an optional device link.
                    service.updateAction(
                        id = id,
                        actionResource = buildActionResource(
                            relationshipDeviceId = relationshipDeviceId,
                            error = error,
                            errorDesc = errorDesc,
                            newStatus = newStatus,
                            customData = customData
                        )
                    )
                }
            )
        }
    }

    fun deleteAction(id: String, onResult: (ConnectResponse<Any>) -> Unit): Job {
        // The body is typed Any, so success only means a 2xx response with a body.
        return scope.launch {
            onResult(
                await {
                    service.deleteAction(id)
                }
            )
        }
    }
    //endregion

    //region device locations

    fun getDeviceLocation(
        id: String, onResult: (ConnectResponse<DeviceLocationResource>) -> Unit
    ): Job {

        return scope.launch {
            onResult(
                await {
                    // Fetches one location by its id.
                    service.getDeviceLocation(id)
                }
            )
        }
    }

    fun getDeviceLocations(
        filters: List<Pair<String, String>> = emptyList(),
        onResult: (ConnectResponse<DeviceLocationResourceArray>) -> Unit
    ): Job {

        return scope.launch {
            onResult(
                await {
                    // Same filter rules as the other list calls.
                    service.getDeviceLocations(filters.toMap())
                }
            )
        }
    }
    //endregion


    /**
     * Creates a subscription or purchase transaction based on relationship with user and app
     * @param sku subscription/product identification; can be any value needed to distinguish it
     * @param token client or sku related token; can be any value needed to distinguish it
     * @param orderId identifies the order; can be any value needed to distinguish it
     * @param price current price of the subscription in the transaction currency
     * @param currency ISO 4217 currency code for price and original price
     * @param runtime length of the subscription in the unit specified by the SubscriptionType
     * @param subscriptionType week, month or year. subscription duration type
     * @param subscription purchase type indicator. 1 = subscription, 0 = purchase
     * @param purchaseType determines the transaction type
     */
    fun createTransaction(
        email: String? = null,
        appId: String,
        sku: String,
        orderId: String,
        token: String,
        price: String,
        currency: String,
        runtime: Int,
        subscriptionType: String,
        subscription: Int,
        purchaseType: String,
        onResult: (ConnectResponse<TransactionResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // Without an email, the cached userId is sent in its place, and reading it
                    // throws if nothing has set it yet. The date is today's date in the device's
                    // time zone.
                    service.createTransaction(
                        buildTransactionResource(
                            email = email ?: userId.orEmpty(),
                            appId = appId,
                            sku = sku,
                            token = token,
                            orderId = orderId,
                            price = price,
                            currency = currency,
                            runtime = runtime,
                            subscriptionType = subscriptionType,
                            subscription = subscription,
                            purchaseType = purchaseType,
                            date = dateFormatter.format(Date())
                        )
                    )
                }
            )
        }
    }

    /**
     * Sync version of the function createTransaction(...)
     * @see [createTransaction]
     * @throws InterruptedException will be thrown when current thread is interrupted.
     */
    @Throws(InterruptedException::class)
    fun createTransactionSync(
        email: String? = null,
        appId: String,
        sku: String,
        orderId: String,
        token: String,
        price: String,
        currency: String,
        runtime: Int,
        subscriptionType: String,
        subscription: Int,
        purchaseType: String
    ): ConnectResponse<TransactionResource> = runBlocking {
        // Builds the same resource as createTransaction and sends it on the calling thread, which
        // stays blocked until the call returns.
        return@runBlocking awaitSync {
            service.createTransaction(
                buildTransactionResource(
                    email = email ?: userId.orEmpty(),
                    appId = appId,
                    sku = sku,
                    token = token,
                    orderId = orderId,
                    price = price,
                    currency = currency,
                    runtime = runtime,
                    subscriptionType = subscriptionType,
                    subscription = subscription,
                    purchaseType = purchaseType,
                    date = dateFormatter.format(Date())
                )
            )
        }
    }

    /**
     * Creates an application event
     * @param type type of an event (custom, partner, app)
     * @param eventName of the new event
     * @param params event params
     * @param exp experiments list
     * @param appInstanceId application instance id from Connect
     */
    fun createAppEvent(
        type: String,
        eventName: String? = null,
        params: JsonObject? = null,
        exp: JsonArray? = null,
        appInstanceId: String? = null,
        onResult: (ConnectResponse<Any>) -> Unit
    ) : Job {
        return scope.launch {
            onResult(
                await {
                    // An explicit appInstanceId takes priority. Otherwise the id of the last
                    // sign-in is used, or an empty string if there is none. The event time here is
                    // always the current time in UTC.
                    service.createAppEvent(
                        buildAppEventResource(
                            appInstanceId = appInstanceId ?: this@ConnectClient.appInstanceId.orEmpty(),
                            type = type,
                            eventName = eventName,
                            params = params,
                            exp = exp
                        )
                    )
                }
            )
        }
    }

    /**
     * Blocking form of createAppEvent that also accepts eventTime in epoch milliseconds. The time
     * is formatted in UTC, and a null eventTime means now.
     */
    @Throws(InterruptedException::class)
    fun createAppEventSync(
        type: String,
        eventName: String? = null,
        params: JsonObject? = null,
        exp: JsonArray? = null,
        appInstanceId: String? = null,
        eventTime: Long? = null
    ) : ConnectResponse<Any> = runBlocking {
        return@runBlocking awaitSync {
            service.createAppEvent(
                buildAppEventResource(
                    appInstanceId = appInstanceId ?: this@ConnectClient.appInstanceId.orEmpty(),
                    eventTime = eventTime?.let { convertTimestampToUTCFormatString(it) },
                    type = type,
                    eventName = eventName,
                    params = params,
                    exp = exp
                )
            )
        }
    }


    //region location

    /**
     * Creates a device location
     * @param latitude Geographical coordinate in the north-south diameter
     * @param longitude Geographical coordinate in the east-west diameter
     * @param time Coordinated Universal Time (UTC)
     */
    fun createDeviceLocation(
        latitude: Double,
        longitude: Double,
        acc: Int,
        time: String,
        address: String? = null,
        onResult: (ConnectResponse<DeviceLocationResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // Coordinates and accuracy are sent as strings through toString, so latitude
                    // 48.5 becomes "48.5" and accuracy 12 becomes "12". time is passed on
                    // unchanged.
                    service.createDeviceLocation(
                        buildDeviceLocationResourceBlock(
                            lat = latitude.toString(),
                            lng = longitude.toString(),
                            acc = acc.toString(),
                            time = time,
                            address = address
                        )
                    )
                }
            )
        }
    }

    /**
     * Updates a device location
     * @param deviceLocationId device location id to update
     * @param latitude Geographical coordinate in the north-south diameter
     * @param longitude Geographical coordinate in the east-west diameter
     * @param time Coordinated Universal Time (UTC)
     */
    fun updateDeviceLocation(
        deviceLocationId: String,
        latitude: Double? = null,
        longitude: Double? = null,
        acc: Int? = null,
        time: String? = null,
        address: String? = null,
        onResult: (ConnectResponse<DeviceLocationResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // Null arguments stay null in the body, so only the given fields are set on
                    // the location with this id.
                    service.updateDeviceLocation(
                        id = deviceLocationId,
                        deviceLocation = buildDeviceLocationResourceBlock(
                            lat = latitude?.toString(),
                            lng = longitude?.toString(),
                            acc = acc?.toString(),
                            time = time,
                            address = address
                        )
                    )
                }
            )
        }
    }
    //endregion

    /**
     * Creates a deployment
     * @param applicationId id of the deployment
     * @param system system of the deployment
     * @param emailAddress optional email address for the deployment
     * @param phone optional phone number for the deployment
     */
    fun createDeployment(
        applicationId: String,
        system: String,
        emailAddress: String? = null,
        phone: String? = null,
        onResult: (ConnectResponse<DeploymentUrlResource>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // The optional email and phone stay null when they are not given.
                    service.createDeployment(
                        buildDeploymentBlock(
                            applicationId = applicationId,
                            system = system,
                            emailAddress = emailAddress,
                            phone = phone
                        )
                    )
                }
            )
        }
    }

    //region Applications

    fun getApps(
        filters: List<Pair<String, String>> = emptyList(),
        onResult: (ConnectResponse<AppResourceArray>) -> Unit
    ): Job {
        return scope.launch {
            onResult(
                await {
                    // Same filter rules as the other list calls.
                    service.getApps(filters.toMap())
                }
            )
        }
    }

    /**
     * Blocking form; the call runs on the calling thread.
     */
    @Throws(InterruptedException::class)
    fun getAppsSync(
        filters: List<Pair<String, String>> = emptyList()
    ): ConnectResponse<AppResourceArray> = runBlocking {
        return@runBlocking awaitSync {
            service.getApps(filters.toMap())
        }
    }

    fun getApp(id: String, onResult: (ConnectResponse<AppResource>) -> Unit): Job {
        return scope.launch {
            onResult(
                await {
                    // Fetches one app by its id.
                    service.getApp(id)
                }
            )
        }
    }

    /**
     * Blocking form of getApp.
     */
    @Throws(InterruptedException::class)
    fun getAppSync(
        id: String,
    ): ConnectResponse<AppResource> = runBlocking {
        return@runBlocking awaitSync {
            service.getApp(id)
        }
    }

    //endregion

    //region License

    /**
     * Creates a license
     * @param activationCode activation code used for creating the new license
     */
    fun createLicense(activationCode: String, onResult: (ConnectResponse<LicenseResource>) -> Unit) : Job {
        return scope.launch {
            onResult(
                await {
                    // The activation code goes into a relationship of the license data, not into
                    // its attributes.
                    service.createLicense(
                        buildLicenseResourceBlock(activationCode = activationCode)
                    )
                }
            )
        }
    }
    //endregion

    /**
     * Retrieves user current device id.
     */
    suspend fun getMyDeviceId(): String {
        // Fetches the device once and then caches its id. The isInitialized check avoids the
        // lateinit exception. A response without data or without an id throws
        // IllegalStateException to the suspending caller.
        if (!::deviceId.isInitialized) {
            deviceId = getMyDevice().data?.id ?: throw IllegalStateException("can't retrieve device id")
        }

        return deviceId
    }

    suspend fun getMyUserId(): String {
        // Fetches the user once and then caches its id, with the same rules as getMyDeviceId.
        if (!::userId.isInitialized) {
            userId = getMe().data?.id ?: throw IllegalStateException("can't retrieve user id")
        }

        return userId
    }

    /**
     * Returns whether or not the client has been initialized.
     */
    @JvmStatic
    val isInitialized
        /**
         * True once init has assigned tokenPersist, which it does right after appContext and
         * before the service is built.
         */
        @JvmName("isInitialized")
        get() = ::tokenPersist.isInitialized

    /**
     * Returns whether or not the user has been registered (a token is saved).
     */
    @JvmStatic
    val isRegistered
        /**
         * Reads tokenPersist, so calling this before init throws.
         */
        @JvmName("isRegistered")
        get() = tokenPersist.exists()

    /**
     * Clears logged in user from internal storage
     */
    @JvmStatic
    fun clearToken(): Boolean {
        // Only the stored token is removed. The cached userId, deviceId and appInstanceId keep
        // their values.
        return tokenPersist.clear()
    }

    /**
     * Logs out of connect
     */
    fun logout(onResult: (ConnectResponse<Any>) -> Unit) {
        Log.d(TAG, "logout")

        // Unlike the other calls, this one returns no Job. It does not clear the stored token
        // either; clearToken does that.
        scope.launch {
            onResult(
                await {
                    service.logout()
                }
            )
        }
    }

    /**
     * Returns the saved token or null if there is no user logged in.
     */
    @JvmStatic
    val token
    get() = tokenPersist.load()

    /**
     * Initializes the ConnectClient for usage
     */
    fun init(
        appContext: Context,
        baseUrl: String,
        partnerId: String,
        clientId: String,
        clientSecret: String,
        appId: String,
        appService: String,
        hwId: String,
        debugHttpCalls: Boolean = false,
        logger: Logger = DefaultLogger(),
        tokenPersist: TokenPersist = DefaultTokenPersist(appContext),
        sslPins: List<String> = emptyList()
    ) {
        // Keeps the application context and not the caller's, so appVersion can read it later.
        this.appContext = appContext.applicationContext
        this.tokenPersist = tokenPersist
        this.logger = logger
        this.partnerId = partnerId
        this.clientId = clientId
        this.clientSecret = clientSecret
        this.appId = appId
        this.appService = appService
        this.hwId = hwId

        // Allows modern TLS with every cipher suite and version the platform enables, plus
        // cleartext. Interceptors run in the order they are added: connectivity first, then
        // authorization, then logging.
        val builder = OkHttpClient.Builder()
            .connectionSpecs(
                listOf(
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .allEnabledCipherSuites()
                        .allEnabledTlsVersions()
                        .supportsTlsExtensions(true)
                        .build(),
                    // Plain http only for a base URL that says so (the loopback stand-in).
                    ConnectionSpec.CLEARTEXT
                )
            )
            .addInterceptor(ConnectivityInterceptor(appContext = appContext))
            .addInterceptor(AuthorizationInterceptor(tokenPersist = tokenPersist))
            .addInterceptor(
                HttpLoggingInterceptor()
                    .setLevel(if (debugHttpCalls) {
                        // BODY logs the headers and bodies of every call; NONE, the default, logs
                        // nothing.
                        HttpLoggingInterceptor.Level.BODY
                    } else {
                        HttpLoggingInterceptor.Level.NONE
                    })
            )
        val uri = Uri.parse(baseUrl)

        // Pinning applies only when the base URL has a host and at least one pin is given.
        // Otherwise only the platform's normal certificate checks apply.
        if ((uri.host?:"").isNotEmpty() && sslPins.isNotEmpty()) {

            val pinConfig = CertificatePinner.Builder()

            val pins = sslPins.map {
                // The sample in the message, "sha256/" followed by 44 base64 characters, is 51
                // characters long. A pin of any other length aborts init before the service
                // exists.
                if (it.length != 51) {
                    throw IllegalArgumentException("Each pin should follow this format: sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA= ")
                }
                return@map it
            }.toTypedArray()

            // All pins are attached to the single host of the base URL. The !! holds because the
            // check above required a non-empty host.
            pinConfig.add(uri.host!!, *pins)

            builder.certificatePinner(pinConfig.build())
        }

        // Gson converts request and response bodies. Retrofit requires baseUrl to end in "/", and
        // build() throws otherwise.
        this.service = Retrofit.Builder()
            .client(
                builder.build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .build()
            .create(ConnectService::class.java)

        // Loads the stored token once, at the end of setup. Its return value is not used here.
        tokenPersist.load()
    }

    /**
     * The partner and client ids are joined with "/", then ":" and the secret are appended. The
     * UTF-8 bytes are Base64-encoded without line breaks.
     */
    private fun buildBasicToken(partnerId: String, clientId: String, clientSecret: String): String {
        return "Basic ${Base64.encodeToString(
            "$partnerId/$clientId:$clientSecret".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )}"
    }

    /**
     * Every argument defaults to null, so the anonymous session passes none of them.
     */
    internal fun buildUserResource(
        emailAddress: String? = null,
        pwd: String? = null,
        name: String? = null
    ): UserResource = Resources.user {
        email = emailAddress
        password = pwd
        this.name = name
    }

    /**
     * A device that holds only its hardware id; it is used when a new anonymous session is made.
     */
    internal fun buildDeviceResource(hwId: String): DeviceResource = Resources.device {
        this.hwId = hwId
    }

    /**
     * Links the user and the device, and sets appService as the service. createAppInstance later
     * replaces the attributes of this resource.
     */
    internal fun buildAppInstanceResource(
        user: UserResource,
        device: DeviceResource
    ): AppInstanceResource = Resources.appInstance {
        this.user = user
        this.device = device
        service = appService
    }

    /**
     * Copies each argument into the transaction unchanged. email may be the userId fallback.
     */
    private fun buildTransactionResource(
        email: String?,
        sku: String,
        token: String,
        appId: String,
        orderId: String,
        price: String,
        currency: String,
        runtime: Int,
        subscriptionType: String,
        subscription: Int,
        purchaseType: String,
        date: String
    ): TransactionResource = Resources.transaction {
        this.email = email
        this.sku = sku
        this.token = token
        this.appId = appId
        this.orderId = orderId
        this.price = price
        this.currency = currency
        this.runtime = runtime
        this.subscriptionType = subscriptionType
        this.subscription = subscription
        this.purchaseType = purchaseType
        this.date = date
    }

    /**
     * Runs the call on the IO dispatcher, see [awaitSync].
     */
    private suspend inline fun <T : Any> await(crossinline call: () -> Call<T>): ConnectResponse<T> =
        withContext(Dispatchers.IO) { awaitSync(call) }

    /**
     * Executes the call: a 2xx body is the result, an HTTP error is parsed by [parseError], and any
     * other failure is logged and reported as "-1".
     */
    private inline fun <T : Any> awaitSync(call: () -> Call<T>): ConnectResponse<T> {
        // Every outcome becomes a ConnectResponse, so no Exception escapes to the caller.
        return try {
            // execute() blocks the current thread; await switches to IO before calling this.
            val response = call().execute()
            val body = response.body()
            when {
                // A non-2xx result goes to parseError wrapped in an HttpException, for example a
                // 404.
                !response.isSuccessful -> parseError(HttpException(response))
                // A 2xx with no body, such as a 204, gives status "204" and the message "empty
                // response body".
                body == null -> ConnectResponse.Error(response.code().toString(), message = "empty response body")
                else -> ConnectResponse.Success(received(body, response.headers()))
            }
        } catch (e: Exception) {
            // Connection failures, timeouts and conversion errors all end here with status "-1",
            // with the exception text in the message.
            logger.error(TAG, "call failed", e)
            ConnectResponse.Error("-1", message = "fatal exception $e")
        }
    }

    /**
     * A sign-in's session token is saved and its user, device and app instance ids are kept; the
     * trusted token comes from the "x-brarilia-token" header.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> received(body: T, headers: Headers): T {
        // Only sign-in bodies are handled; every other body type is returned unchanged.
        if (body !is AuthResources) return body
        // A null token leaves the stored one in place.
        body.token?.let { tokenPersist.save(it) }
        // Null ids leave the previous userId and deviceId as they were.
        body.user.data?.id?.let { userId = it }
        body.device.data?.id?.let { deviceId = it }
        // Unlike the two ids above, appInstanceId is always overwritten, even with null. A
        // response without an app instance id therefore clears it.
        appInstanceId = body.appInstance.data?.id
        // The header value replaces trustedToken when the header is present, and copy keeps the
        // other fields. The cast back to T holds because body is an AuthResources here.
        return body.copy(trustedToken = headers["x-brarilia-token"] ?: body.trustedToken) as T
    }

    /** The client's own credentials authorise the sign-in calls. */
    private fun buildAuthenticationContext(): String = basicToken

    /** Who signs in: this app and this device. */
    private fun buildClientSignature(): String =
        "app_id=$appId;service=$appService;hardware_id=$hwId;version=$appVersion"

    /**
     * The email and password are joined as "email:password", encoded as UTF-8 Base64 without line
     * breaks, and prefixed with "password ".
     */
    private fun buildAuthenticate(emailAddress: String, pwd: String): String =
        "password ${Base64.encodeToString("$emailAddress:$pwd".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)}"

    /**
     * For example, login token "t1" gives "token t1".
     */
    private fun buildAuthenticate(loginToken: String): String = "token $loginToken"

    /**
     * Wraps the attributes in a Data of type "devices" with no id.
     */
    private fun buildDeviceResourceBlock(attr: DeviceAttributes): DeviceResource =
        DeviceResource(Data(DeviceAttributes::class.java, attributes = attr, type = "devices"))

    /**
     * A null apiLevel leaves others null, and a null lockedDevice leaves locked null. For example,
     * apiLevel 33 gives others {"api_level":33}.
     */
    private fun buildDeviceAttributesBlock(apiLevel: Int?, lockedDevice: Boolean?): DeviceAttributes =
        DeviceAttributes(
            locked = lockedDevice,
            others = apiLevel?.let { JsonObject().apply { addProperty("api_level", it) } }
        )

    /**
     * Data of type "app-instances" with no id; updateAppInstance passes the id separately.
     */
    private fun buildAppInstanceResourceBlock(attr: AppInstanceAttributes): AppInstanceResource =
        AppInstanceResource(Data(AppInstanceAttributes::class.java, attributes = attr, type = "app-instances"))

    /**
     * service is always appService, and version defaults to null.
     */
    private fun buildAppInstanceAttributesBlock(
        state: String?,
        status: JsonObject?,
        fcmToken: String?,
        version: String? = null
    ): AppInstanceAttributes = AppInstanceAttributes(
        status = status,
        state = state,
        regId = fcmToken,
        appVersion = version,
        service = appService
    )

    /**
     * Create form: sets the action type and custom data, and always links both a device and an app
     * instance.
     */
    private fun buildActionResource(
        deviceId: String,
        appInstanceId: String,
        action: String,
        customData: JsonObject
    ): ActionResource = ActionResource(Data(ActionAttributes::class.java, type = "actions").apply {
        attributes = ActionAttributes(actionType = action, custom = customData)
        relationships {
            device(deviceId)
            appInstance(appInstanceId)
        }
    })

    /**
     * Update form: null fields stay null, custom falls back to an empty object, and a device
     * relationship is added only when an id is given.
     */
    private fun buildActionResource(
        relationshipDeviceId: String?,
        error: String?,
        errorDesc: String?,
        newStatus: String?,
        customData: JsonObject?
    ): ActionResource = ActionResource(Data(ActionAttributes::class.java, type = "actions").apply {
        attributes = ActionAttributes(status = newStatus, errorCode = error, errorDescription = errorDesc,
            custom = customData ?: JsonObject())
        relationshipDeviceId?.let { id -> relationships { device(id) } }
    })

    private fun buildAppEventResource(
        appInstanceId: String,
        eventTime: String? = null,
        type: String,
        eventName: String?,
        params: JsonObject?,
        exp: JsonArray?
    ): AppEventResource = Resources.appEvent {
        // uid and deviceId are set only when they are cached, which avoids the lateinit exception.
        // Otherwise they stay unset.
        if (::userId.isInitialized) it.uid = userId
        if (::deviceId.isInitialized) it.deviceId = deviceId
        it.appInstanceId = appInstanceId
        it.type = type
        it.eventName = eventName
        it.eventProperties = params
        it.userPropertiesToIncrementForLifetime = exp
        // Without an eventTime, the current time is used, formatted in UTC.
        it.eventTime = eventTime ?: convertTimestampToUTCFormatString(Date().time)
    }

    /**
     * Every attribute may be null, so the create and update forms share this builder.
     */
    private fun buildDeviceLocationResourceBlock(
        lat: String?,
        lng: String?,
        acc: String?,
        time: String?,
        address: String?
    ): DeviceLocationResource = DeviceLocationResource(
        Data(DeviceLocationAttributes::class.java, type = "device-locations",
            attributes = DeviceLocationAttributes(lat = lat, lng = lng, acc = acc, time = time, address = address))
    )

    private fun buildDeploymentBlock(
        applicationId: String,
        system: String,
        emailAddress: String?,
        phone: String?
    ): DeploymentUrlResource = DeploymentUrlResource(
        Data(DeploymentUrlAttributes::class.java, type = "deployments",
            attributes = DeploymentUrlAttributes(applicationId = applicationId, system = system, email = emailAddress, phone = phone))
    )

    private fun buildLicenseResourceBlock(activationCode: String): LicenseResource =
        LicenseResource(Data(LicenseAttributes::class.java, type = "licenses").apply {
            // activationCode is non-null, so let always adds the relationship.
            activationCode.let { code -> relationships { activationCode(code) } }
        })

    internal const val HEADER_COUNTRY_CODE_KEY = "x-brarilia-country-code"

    /**
     * Formats epoch milliseconds as year-month-day, a "T", hours, minutes and seconds in UTC,
     * followed by a literal Z. A new formatter is built on each call, and milliseconds are
     * dropped, so 1,500 ms and 1,999 ms give the same string.
     */
    internal fun convertTimestampToUTCFormatString(timeStamp: Long): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date(timeStamp))
    }
    
    /**
     * Error code representing a situation when no internet connection
     */
    const val ERROR_NO_INTERNET_CONNECTION = 600
    
    /**
     * Error code representing a situation when authorization is required (no auth made)
     */
    const val ERROR_REQUIRES_AUTHORIZATION = 601
    
    /**
     * Error code representing a situation when authorization token has expired
     * (auth & refresh went invalid)
     */
    const val ERROR_AUTH_INVALID_REAUTH = 602
    
    /**
     * Error code representing a situation when refreshing the token failed
     * (retry allowed)
     */
    const val ERROR_REFRESH_FAILED_INTERNAL = 603
}
