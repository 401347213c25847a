/*
 * Top-level suspend functions wrap a Retrofit service held by ConnectClient: each one builds a
 * Call and turns it into a result through awaitResponseBody, awaitResponse or awaitWithHeaders.
 * Those three run the call synchronously inside suspendCancellableCoroutine and throw
 * HttpException for any non-2xx status. Lists of filter pairs become "filter[key]" query maps
 * through transformFilters. The guardExceptions family runs a block and routes failures in two
 * ways: HttpException goes to parseError, and any other exception becomes a resource-specific
 * ConnectException through wrapException, is logged, and is reported as a ConnectResponse.Error
 * with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.ConnectClient.logger
import com.brarilia.connect.ConnectClient.service
import com.brarilia.connect.model.ActionResource
import com.brarilia.connect.model.ActionResourceArray
import com.brarilia.connect.model.AppEventResource
import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.AppResource
import com.brarilia.connect.model.AppResourceArray
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeploymentUrlResource
import com.brarilia.connect.model.DeviceLocationResource
import com.brarilia.connect.model.DeviceLocationResourceArray
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.DeviceResourceArray
import com.brarilia.connect.model.LicenseResource
import com.brarilia.connect.model.LicenseResourceArray
import com.brarilia.connect.model.OAuthToken
import com.brarilia.connect.model.TransactionResource
import com.brarilia.connect.model.TransactionResourceArray
import com.brarilia.connect.model.UserResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass

/**
 * implementation for the remote Rest API
 */

// auth
suspend fun getTemporaryToken(
    basicAuthorization: String,
    authGrant: AuthorizationGrant
): OAuthToken =
    service.getTemporaryToken(basicAuthorization, authGrant).awaitResponseBody()

/**
 * A call with only these two arguments resolves here, not to the overload with otpHeaders, because
 * Kotlin prefers the candidate that needs no default values. The returned token gets its grantType
 * copied from authGrant.
 */
suspend fun getPermanentToken(
    authorization: String,
    authGrant: AuthorizationGrant
): OAuthToken =
    service.getPermanentToken(authorization, authGrant).awaitResponseBody()
        .apply { grantType = authGrant.grantType }

/**
 * @return pair of ([OAuthToken] with [OAuthToken.grantType] set to [AuthorizationGrant.grantType], "x-brarilia-token" response header)
 */
suspend fun getPermanentToken(
    authorization: String,
    authGrant: AuthorizationGrant,
    otpHeaders: Map<String, String> = emptyMap()
): Pair<OAuthToken, String?> =
    service.getPermanentToken(authorization, authGrant, otpHeaders).awaitWithHeaders()
        .let { it.first.apply { grantType = authGrant.grantType } to it.second["x-brarilia-token"] }

/**
 * Unlike getPermanentToken, the token is returned as the server sent it, with no grantType copied
 * from authGrant.
 */
suspend fun refreshToken(
    authorization: String,
    authGrant: AuthorizationGrant
): OAuthToken =
    service.refreshToken(authorization, authGrant).awaitResponseBody()

/**
 * The return type is inferred from the service call. A successful response with no body still
 * makes awaitResponseBody throw NullPointerException.
 */
suspend fun logout(accessToken: String, refreshToken: String) =
    service.logout(accessToken, refreshToken).awaitResponseBody()

// user
suspend fun createUser(authorization: String, userResource: UserResource): UserResource =
    service.createUser(authorization, userResource).awaitResponseBody()

/**
 * Addresses the resource given in userResource, whereas updateMe targets the caller's own account
 * with no id passed here.
 */
suspend fun updateUser(userResource: UserResource): UserResource =
    service.updateUser(userResource).awaitResponseBody()

suspend fun getMe(): UserResource =
    service.getMe().awaitResponseBody()

suspend fun updateMe(userResource: UserResource): UserResource =
    service.updateMe(userResource).awaitResponseBody()

// device
suspend fun createDevice(deviceResource: DeviceResource): DeviceResource =
    service.createDevice(deviceResource = deviceResource).awaitResponseBody()

/**
 * Passes the authorization header value explicitly, while the one-argument overload leaves that
 * parameter to the service declaration.
 */
suspend fun createDevice(authorization: String, deviceResource: DeviceResource): DeviceResource =
    service.createDevice(authorization, deviceResource).awaitResponseBody()

suspend fun getDevice(id: String): DeviceResource =
    service.getDevice(id).awaitResponseBody()

/**
 * Each pair becomes a query key, so getDevices("status" to "active") sends filter[status]=active,
 * and no pairs sends no filters.
 */
suspend fun getDevices(vararg filters: Pair<String, String>): DeviceResourceArray =
    service.getDevices(transformFilters(filters)).awaitResponseBody()

suspend fun updateDevice(id: String, deviceResource: DeviceResource): DeviceResource =
    service.updateDevice(id, deviceResource).awaitResponseBody()

suspend fun deleteDevice(id: String) =
    service.deleteDevice(id).awaitResponseBody()

suspend fun getMyDevice(): DeviceResource =
    service.getMyDevice().awaitResponseBody()

suspend fun updateMyDevice(deviceResource: DeviceResource): DeviceResource =
    service.updateMyDevice(deviceResource).awaitResponseBody()

// app instance
suspend fun createAppInstance(appInstanceResource: AppInstanceResource): AppInstanceResource =
    service.createAppInstance(appInstanceResource).awaitResponseBody()

suspend fun updateAppInstance(
    id: String,
    appInstanceResource: AppInstanceResource
): AppInstanceResource =
    service.updateAppInstance(id, appInstanceResource).awaitResponseBody()

suspend fun getAppInstance(id: String): AppInstanceResource =
    service.getAppInstance(id).awaitResponseBody()

suspend fun getAppInstances(vararg params: Pair<String, String>): AppInstanceResourceArray =
    service.getAppInstances(transformFilters(params)).awaitResponseBody()

suspend fun deleteAppInstance(id: String) =
    service.deleteAppInstance(id).awaitResponseBody()

// license
suspend fun getLicense(id: String): LicenseResource =
    service.getLicense(id).awaitResponseBody()

suspend fun getLicenses(vararg filters: Pair<String, String>): LicenseResourceArray =
    service.getLicenses(transformFilters(filters)).awaitResponseBody()

suspend fun createLicense(licenseResource: LicenseResource): LicenseResource =
    service.createLicense(licenseResource).awaitResponseBody()



// action
suspend fun getAction(id: String): ActionResource =
    service.getAction(id).awaitResponseBody()

/**
 * Takes an Array rather than vararg, so callers pass arrayOf(...). transformFilters accepts it
 * through its Array<out ...> parameter.
 */
suspend fun getActions(filters: Array<Pair<String, String>>): ActionResourceArray =
    service.getActions(transformFilters(filters)).awaitResponseBody()

suspend fun createAction(actionResource: ActionResource): ActionResource =
    service.createAction(actionResource).awaitResponseBody()

suspend fun updateAction(
    id: String,
    actionResource: ActionResource
): ActionResource =
    service.updateAction(id, actionResource).awaitResponseBody()

suspend fun deleteAction(id: String) =
    service.deleteAction(id).awaitResponseBody()

// device location
suspend fun getDeviceLocation(id: String): DeviceLocationResource =
    service.getDeviceLocation(id).awaitResponseBody()

suspend fun getDeviceLocations(filters: Array<Pair<String, String>>): DeviceLocationResourceArray =
    service.getDeviceLocations(transformFilters(filters)).awaitResponseBody()

suspend fun createDeviceLocation(deviceLocationResource: DeviceLocationResource): DeviceLocationResource =
    service.createDeviceLocation(deviceLocationResource).awaitResponseBody()

suspend fun updateDeviceLocation(
    id: String,
    deviceLocationResource: DeviceLocationResource
): DeviceLocationResource =
    service.updateDeviceLocation(id, deviceLocationResource).awaitResponseBody()

suspend fun deleteDeviceLocation(id: String) =
    service.deleteDeviceLocation(id).awaitResponseBody()

// transaction
suspend fun createTransaction(transactionResource: TransactionResource): TransactionResource =
    service.createTransaction(transactionResource).awaitResponseBody()



// analytics
suspend fun createAppEvent(appEventResource: AppEventResource): ResponseBody =
    service.createAppEvent(appEventResource).awaitResponseBody()

// deployments
suspend fun createDeployment(deploymentUrlResource: DeploymentUrlResource): DeploymentUrlResource =
    service.createDeployment(deploymentUrlResource).awaitResponseBody()

// apps
suspend fun getApps(vararg filters: Pair<String, String>): AppResourceArray =
    service.getApps(transformFilters(filters)).awaitResponseBody()

suspend fun getApp(id: String): AppResource =
    service.getApp(id).awaitResponseBody()


// ping
suspend fun ping(basicAuthorization: String): Response<ResponseBody> =
    service.ping(basicAuthorization).awaitResponse()

/**
 * Picks the exception subtype by exact KClass equality, so a subclass of a listed resource falls
 * to the plain ConnectException. For example, DeviceResourceArray::class yields
 * ConnectDeviceResourceException wrapping e.
 */
fun <T : Any> wrapException(e: Exception, clazz: KClass<T>): ConnectException =
    when (clazz) {
        UserResource::class -> ConnectUserResourceException(e)
        DeviceResource::class, DeviceResourceArray::class -> ConnectDeviceResourceException(e)
        AppInstanceResource::class, AppInstanceResourceArray::class -> ConnectAppInstanceResourceException(
            e
        )
        LicenseResource::class, LicenseResourceArray::class -> ConnectLicenseResourceException(
            e
        )
        ActionResource::class, ActionResourceArray::class -> ConnectActionResourceException(
            e
        )
        DeviceLocationResource::class, DeviceLocationResourceArray::class -> ConnectDeviceLocationResourceException(
            e
        )
        TransactionResource::class, TransactionResourceArray::class -> ConnectTransactionResourceException(
            e
        )
        AppEventResource::class -> ConnectAppEventResourceException(e)
        DeploymentUrlResource::class -> ConnectDeploymentUrlResourceException(e)
        else -> ConnectException(e)
    }

/**
 * Without a distinct JVM name, this extension and the top-level wrapException would both compile
 * to a static wrapException(Exception, KClass) and clash on the JVM.
 */
@JvmName("wrapExceptionOf")
fun <T : Any> Exception.wrapException(clazz: KClass<T>): ConnectException = wrapException(this, clazz)

/**
 * Duplicate filter keys collapse because toMap keeps the last pair. For ("a" to "1", "a" to "2"),
 * the result is {filter[a]=2}.
 */
fun transformFilters(filters: Array<out Pair<String, String>>) =
    filters.map {
        "filter[${it.first}]" to it.second
    }.toMap()

/**
 * safely execute [body] and pass a [ConnectResponse.Error] to [onResult] if an exception occurs
 */
inline fun <reified T : Any> CoroutineScope.guardExceptions(
    logName: String,
    onResult: (ConnectResponse<T>) -> Unit,
    body: CoroutineScope.() -> Unit
) {
    try {
        // Only exceptions thrown while body itself runs are caught here. Work that body starts in
        // other coroutines reports its failures through those coroutines' own jobs.
        body()
    } catch (e: HttpException) {
        // HTTP errors are not logged; parseError builds the ConnectResponse that onResult
        // receives.
        onResult(parseError(e))
    } catch (t: Exception) {
        // T is reified, so T::class is available inside this inline function and picks the
        // exception subtype in wrapException.
        val wrapped = wrapException(t, T::class)
        logger.error("guardExceptions", "fatal exception executing '$logName'", wrapped)
        // The positional arguments are status "-1", two nulls, then the message that embeds the
        // wrapped exception's text.
        onResult(
            ConnectResponse.Error(
                "-1",
                null,
                null,
                "fatal exception executing '$logName' $wrapped"
            )
        )
    }
}

/**
 * [guardExceptions] with the callback first, where no CoroutineScope is in reach
 */
inline fun <reified T : Any> guardExceptions(
    onResult: (ConnectResponse<T>) -> Unit,
    logName: String,
    body: () -> Unit
) {
    // Same handling as the CoroutineScope variant. Putting onResult before logName gives this
    // overload a different parameter order, so it can be called outside any scope.
    try {
        body()
    } catch (e: HttpException) {
        onResult(parseError(e))
    } catch (t: Exception) {
        val wrapped = wrapException(t, T::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$logName'", wrapped)
        onResult(ConnectResponse.Error("-1", message = "fatal exception executing '$logName' $wrapped"))
    }
}

/**
 * [guardExceptions] whose [body] gives the result, which is passed to [onResult] as a success
 */
inline fun <T : Any> guardExceptions(
    logName: String,
    responseClass: KClass<T>,
    onResult: (ConnectResponse<T>) -> Unit,
    body: () -> T
) {
    // Named arguments select the operation/onError overload. If onResult throws while handling the
    // success, that exception is caught as well and reported to onResult as an Error.
    guardExceptions(operation = logName, onError = onResult, responseClass = responseClass) {
        onResult(ConnectResponse.Success(body()))
    }
}

/**
 * [guardExceptions] by the names of its parts: [body] reports its own success, failures go to
 * [onError]
 */
inline fun <T : Any> guardExceptions(
    operation: String,
    onError: (ConnectResponse<T>) -> Unit,
    responseClass: KClass<T>,
    body: () -> Unit
) {
    // Not reified, so the class used for wrapException comes from responseClass instead of from T.
    try {
        body()
    } catch (e: HttpException) {
        onError(parseError(e))
    } catch (t: Exception) {
        val wrapped = wrapException(t, responseClass)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$operation'", wrapped)
        onError(ConnectResponse.Error("-1", message = "fatal exception executing '$operation' $wrapped"))
    }
}

/**
 * safely execute [body] and return a [ConnectResponse.Error] if an exception occurs
 */
inline fun <reified T : Any> CoroutineScope.guardExceptionsSync(
    logName: String,
    body: CoroutineScope.() -> ConnectResponse<T>
): ConnectResponse<T> =
    try {
        // Whatever ConnectResponse body returns, success or error, is passed back unchanged; only
        // thrown exceptions are converted.
        body()
    } catch (e: HttpException) {
        parseError(e)
    } catch (t: Exception) {
        val wrapped = wrapException(t, T::class)
        logger.error("guardExceptionsSync", "fatal exception executing '$logName'", wrapped)
        ConnectResponse.Error(
            message = "fatal exception executing '$logName' $wrapped",
            status = "-1"
        )
    }

/**
 * [guardExceptionsSync] where no CoroutineScope is in reach
 */
inline fun <reified T : Any> guardExceptionsSync(
    logName: String,
    body: () -> ConnectResponse<T>
): ConnectResponse<T> =
    try {
        // Same conversion as the scoped variant: HttpException goes through parseError, and other
        // exceptions are logged and turned into an Error with status "-1".
        body()
    } catch (e: HttpException) {
        parseError(e)
    } catch (t: Exception) {
        val wrapped = wrapException(t, T::class)
        ConnectClient.logger.error("guardExceptionsSync", "fatal exception executing '$logName'", wrapped)
        ConnectResponse.Error("-1", message = "fatal exception executing '$logName' $wrapped")
    }

/**
 * executes the call and resumes with the response body; the call is only cancelled if the coroutine is cancelled
 */
suspend fun <T : Any> Call<T>.awaitResponseBody(): T {
    // The block given to suspendCancellableCoroutine runs on the caller's thread, so the blocking
    // execute() below occupies that thread until the response arrives.
    return suspendCancellableCoroutine { continuation ->
        try {
            // The cancel handler is registered before the blocking execute(), so cancelling the
            // coroutine cancels the call. Any exception from cancel() is ignored.
            continuation.invokeOnCancellation {
                try {
                    // Cancelling the Retrofit call makes a blocked execute() fail with an
                    // exception, which is then handled by the outer catch.
                    cancel()
                } catch (t: Exception) {
                }
            }
            // Synchronous Retrofit execution; network and conversion errors are thrown and handled
            // by the catch below.
            val response = execute()
            when {
                response.isSuccessful -> {
                    val body = response.body()
                    // A 2xx response can carry no body, such as a 204. That case is turned into a
                    // NullPointerException, so callers never get null.
                    if (body != null) {
                        continuation.resume(body)
                    } else {
                        continuation.resumeWithException(NullPointerException("Response body is null: $response"))
                    }
                }
                else -> continuation.resumeWithException(HttpException(response))
            }
        } catch (e: Exception) {
            // Once the coroutine is cancelled, the continuation has already been resumed with a
            // cancellation. The failure caused by cancel() is dropped rather than resumed a second
            // time.
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    }
}

/**
 * see [awaitResponseBody]
 */
suspend fun <T : Any> Call<T>.awaitResponse(): Response<T> {
    // Same cancellation and execution flow as awaitResponseBody, but the whole Response is
    // returned, so a 2xx with an empty body succeeds here.
    return suspendCancellableCoroutine { continuation ->
        try {
            continuation.invokeOnCancellation {
                try {
                    cancel()
                } catch (t: Exception) {
                }
            }
            val response = execute()
            when {
                // Only a 2xx status resumes normally; the caller reads the body and headers from
                // the Response itself.
                response.isSuccessful -> continuation.resume(response)
                else -> continuation.resumeWithException(HttpException(response))
            }
        } catch (e: Exception) {
            // As in awaitResponseBody, a failure that follows cancellation is not resumed again.
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    }
}

/**
 * alternative to [awaitResponseBody]/[retrofit2.Response.body] that also returns the "x-brarilia*"
 * headers together with the call result [T] as [Pair]<[T], [Map]<[String], [String]>>, with the
 * map keys lowercase
 */
suspend fun <T : Any> Call<T>.awaitWithHeaders(): Pair<T, Map<String, String>> {
    // Uses the same cancel handler and execute() flow as awaitResponseBody, adding header
    // extraction on success.
    return suspendCancellableCoroutine { continuation ->
        try {
            continuation.invokeOnCancellation {
                try {
                    cancel()
                } catch (t: Exception) {
                }
            }
            val response = execute()
            when {
                response.isSuccessful -> {
                    // Only headers whose names start with "x-brarilia", in any case, are kept. Keys
                    // are lowercased so lookups such as "x-brarilia-token" work whatever casing the
                    // server sends. A header with several values keeps only the last one.
                    val headers = response.headers().toMultimap()
                        .filterKeys { it.startsWith(prefix = "x-brarilia", ignoreCase = true) }
                        .mapKeys { it.key.lowercase() }
                        .mapValues { it.value.last() }
                    // The body is read after the headers, but a missing body still fails the whole
                    // call, so the headers are only returned together with a non-null body.
                    val body = response.body()
                    if (body != null) {
                        continuation.resume(body to headers)
                    } else {
                        continuation.resumeWithException(NullPointerException("Response body is null: $response"))
                    }
                }
                else -> continuation.resumeWithException(HttpException(response))
            }
        } catch (e: Exception) {
            // Failures after cancellation are not resumed again, matching the other await helpers.
            if (!continuation.isCancelled) continuation.resumeWithException(e)
        }
    }
}
