/*
 * Tests ConnectClient, which init configures with a base URL, app identity and hardware id,
 * against a local BackendServer with ConnectApi registered on it. Each test gets a fresh server
 * and an init with hardware id hw-1, and calling init again with another id acts as a second
 * device. Asynchronous calls go through wait, which hands a callback to the call and spins the
 * main looper until it fires; ok and error unwrap a ConnectResponse or fail with its text. The
 * tests cover session state, logins by email, social and custom token, token refresh, and the
 * user, device, app instance, licence, event, action, location, deployment and app resources.
 */
package com.brarilia.connect

import com.brarilia.common.sso.Authenticator
import com.brarilia.common.sso.AuthenticatorResult
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Data
import com.brarilia.connect.model.EMPTY_OAUTH_TOKEN
import com.brarilia.connect.model.UserAttributes
import com.brarilia.connect.model.UserResource
import com.brarilia.stubs.server.BackendServer
import com.brarilia.stubs.server.ConnectApi
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import retrofit2.HttpException
import retrofit2.Response
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class ConnectClientTest {
    private val server = BackendServer()
    /**
     * ConnectApi's sentCode and loginToken helpers read server-side values the client never
     * receives.
     */
    private val api = ConnectApi.register(server)
    private lateinit var baseUrl: String

    @Before
    fun setUp() {
        // The server's base URL with connect/ appended is the endpoint handed to init.
        baseUrl = server.start() + "connect/"
        init("hw-1")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Re-running init with a new hardware id is how a test acts as another device of the same
     * account.
     */
    private fun init(hwId: String) = ConnectClient.init(RuntimeEnvironment.getApplication(), baseUrl,
        "brarilia", "vpn-android", "secret", "app-1", "vpn", hwId)

    /** Starts a call and waits for its result, running the main looper meanwhile. */
    private fun <T> call(start: ((ConnectResponse<T>) -> Unit) -> Unit): ConnectResponse<T> = wait(start)

    /**
     * Completes a future from the callback and idles the main looper every 5 ms until it is done,
     * so callbacks posted to the main thread get delivered; a call that never answers keeps the
     * test looping.
     */
    private fun <R> wait(start: ((R) -> Unit) -> Unit): R {
        val result = CompletableFuture<R>()
        start { result.complete(it) }
        while (!result.isDone) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        return result.get()
    }

    /**
     * Returns the Success result, or fails with the response's toString so the server's error
     * shows in the failure.
     */
    private fun <T> ConnectResponse<T>.ok(): T = (this as? ConnectResponse.Success)?.result ?: throw AssertionError(toString())

    /**
     * The reverse of ok: passes an Error through and fails on any other response.
     */
    private fun ConnectResponse<*>.error() = this as? ConnectResponse.Error ?: throw AssertionError(toString())

    /**
     * Registers the default account with the password that later logins reuse.
     */
    private fun register(email: String = "ana@example.com") =
        call<AuthResources> { ConnectClient.registerWithEmail("Ana Pop", email, "secret123", it) }.ok()

    @Test
    fun sessionStateAnonymousRegistrationAndLogout() {
        assertTrue(ConnectClient.isInitialized)
        assertFalse(ConnectClient.isRegistered)
        assertNull(ConnectClient.token)

        val auth = call<AuthResources> { ConnectClient.registerAnonymously(it) }.ok()
        assertTrue(ConnectClient.isRegistered)
        // myDevice should return the same device resource that registration created.
        assertEquals(auth.device.data?.id, call { ConnectClient.myDevice(it) }.ok().data?.id)

        call<Any> { ConnectClient.logout(it) }.ok()
        // clearToken is expected to return true here. Afterwards the persisted token falls back to
        // EMPTY_OAUTH_TOKEN, and a call made with no token answers with status 601.
        assertTrue(ConnectClient.clearToken())
        assertNull(ConnectClient.token)
        assertEquals(EMPTY_OAUTH_TOKEN, ConnectClient.tokenPersist.load(EMPTY_OAUTH_TOKEN))
        assertEquals("601", call<Any> { ConnectClient.me(it) }.error().status)
    }

    @Test
    fun registerWithEmailRefusesATakenAddress() {
        val auth = register()
        assertEquals("ana@example.com", auth.user.data?.attributes?.email)
        assertEquals("Ana", auth.user.data?.attributes?.firstName)

        // Registering the same address a second time is expected to fail with code 21111.
        val again = call<AuthResources> { ConnectClient.registerWithEmail("Ana", "ana@example.com", "secret123", it) }.error()
        assertEquals("21111", again.code)
    }

    @Test
    fun loginWithEmailNeedsCaptchaAfterAFailureAndACodeOnANewDevice() {
        register()
        // A second hardware id makes the following logins come from a new device.
        init("hw-2")
        val authenticator = Authenticator()
        fun login(password: String, captcha: String? = null) =
            wait<AuthenticatorResult> { authenticator.performEmailLogin("ana@example.com", password, captcha, callback = it) }

        // The order matters. The wrong password makes the correct one require a captcha next. With
        // the captcha supplied, the new device is then asked for a code through the x-brarilia-otp
        // header.
        assertEquals("invalid_credentials", (login("wrong") as AuthenticatorResult.Error).connectError.code)
        assertEquals("required_captcha", (login("secret123") as AuthenticatorResult.Error).connectError.code)
        val codeAsked = (login("secret123", "captcha-answer") as AuthenticatorResult.Error).connectError
        assertEquals("required", codeAsked.extraHeaders["x-brarilia-otp"])

        // Authenticator's success path stores the device id in the settings database, which no test
        // here sets up; the code goes in through the client itself.
        val headers = mapOf("x-brarilia-otp" to api.sentCode("ana@example.com"), "x-brarilia-browser-trusted" to "true")
        // Sends the emailed code and marks the browser trusted, so the answer is expected to
        // include a trusted token.
        val auth = call<AuthResources> { ConnectClient.loginWithEmail("ana@example.com", "secret123", "captcha-answer", headers, it) }.ok()
        assertEquals("ana@example.com", auth.user.data?.attributes?.email)
        assertNotNull(auth.trustedToken)
    }

    @Test
    fun loginWithGoogleFacebookAndApple() {
        val google = call<AuthResources> { ConnectClient.loginWithGoogle("g-token", null, emptyMap(), it) }.ok()
        val facebook = call<AuthResources> { ConnectClient.loginWithFacebook("f-token", null, emptyMap(), it) }.ok()
        val apple = call<AuthResources> { ConnectClient.loginWithApple("a-token", "https://app.example/apple", null, emptyMap(), it) }.ok()
        // Three distinct ids mean each provider signed in its own account; repeating the Google
        // login must return the first Google account.
        assertEquals(3, setOf(google.user.data?.id, facebook.user.data?.id, apple.user.data?.id).size)
        assertEquals(google.user.data?.id, call<AuthResources> { ConnectClient.loginWithGoogle("g-token", null, emptyMap(), it) }.ok().user.data?.id)
    }

    @Test
    fun aLoginOnADeviceWithAnAppInstanceGivesThatInstance() {
        val instance = register().appInstance.data?.id
        // Logging in again from the device that registered should return that device's existing
        // app instance.
        assertEquals(instance, call<AuthResources> { ConnectClient.loginWithEmail("ana@example.com", "secret123", otpHeaders = null, onResult = it) }.ok().appInstance.data?.id)
        val google = call<AuthResources> { ConnectClient.loginWithGoogle("g-token", null, emptyMap(), it) }.ok().appInstance.data?.id
        // The top-level suspend loginWithGoogle, run through runBlocking, must give the same
        // instance as the callback form.
        assertEquals(google, call<AuthResources> { runBlocking { loginWithGoogle(it, "g-token") } }.ok().appInstance.data?.id)
    }

    @Test
    fun loginWithCustomToken() {
        val userId = register().user.data?.id
        assertEquals(userId, call<AuthResources> { ConnectClient.loginWithCToken(api.loginToken("ana@example.com"), it) }.ok().user.data?.id)
        // A token the server does not recognise fails with the OAuth invalid_grant code.
        assertEquals("invalid_grant", call<AuthResources> { ConnectClient.loginWithCToken("used-up", it) }.error().code)
    }

    @Test
    fun refreshTokenSavesTheNewToken() {
        call<AuthResources> { ConnectClient.registerAnonymously(it) }.ok()
        val old = ConnectClient.token!!
        // refreshToken should return a different access token and persist it as the current one.
        val fresh = call { ConnectClient.refreshToken(old, it) }.ok()
        assertNotEquals(old.accessToken, fresh.accessToken)
        assertEquals(fresh, ConnectClient.token)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedAndTheCallRetried() {
        val userId = register().user.data?.id
        // Only the access token is spoiled, so the refresh token still works and me() is expected
        // to refresh and retry without surfacing an error.
        ConnectClient.tokenPersist.save(ConnectClient.token!!.copy(accessToken = "stale"))
        assertEquals(userId, call { ConnectClient.me(it) }.ok().data?.id)
        assertNotEquals("stale", ConnectClient.token?.accessToken)
    }

    @Test
    fun aDeadSessionClearsTheTokenForANewLogin() {
        register()
        // With both tokens unusable, the refresh fails as well. The call ends with
        // ERROR_AUTH_INVALID_REAUTH and the stored token is cleared.
        ConnectClient.tokenPersist.save(ConnectClient.token!!.copy(accessToken = "stale", refreshToken = "gone"))
        assertEquals(ConnectClient.ERROR_AUTH_INVALID_REAUTH.toString(), call { ConnectClient.me(it) }.error().status)
        assertNull(ConnectClient.token)
    }

    @Test
    fun currentUserConsentAndEmailVerification() {
        val auth = register()
        assertEquals("ana@example.com", call { ConnectClient.me(it) }.ok().data?.attributes?.email)
        assertEquals(auth.user.data?.id, runBlocking { ConnectClient.getMyUserId() })

        // This users resource carries only gdprConsent and is sent through the top-level suspend
        // updateMe.
        val consent = UserResource(Data(UserAttributes::class.java, type = "users").apply { attributes { gdprConsent = "2026-12-16" } })
        assertEquals("2026-12-16", runBlocking { updateMe(consent) }.data?.attributes?.gdprConsent)
        // The resend answer's meta.sendVerifyEmail flag is expected to be true.
        assertEquals(true, call { ConnectClient.resendEmailVerification("captcha-answer", it) }.ok().meta?.sendVerifyEmail)
    }

    @Test
    fun thisDeviceAndTheDeviceList() {
        val auth = register()
        // apiLevel lands in the device's others map under api_level, while lockedDevice maps to
        // the locked attribute.
        val updated = call { ConnectClient.updateMyDevice(apiLevel = 34, lockedDevice = true, onResult = it) }.ok()
        assertEquals(true, updated.data?.attributes?.locked)
        assertEquals(34, updated.data?.attributes?.others?.get("api_level")?.asInt)
        assertEquals(auth.device.data?.id, runBlocking { ConnectClient.getMyDeviceId() })

        init("hw-2")
        // Logging in from hw-2 adds a second device to the account, so the list has two entries,
        // and deleting the first leaves only this one.
        val other = call<AuthResources> { ConnectClient.loginWithCToken(api.loginToken("ana@example.com"), it) }.ok().device.data?.id!!
        assertEquals(2, call { ConnectClient.getDevices(emptyList(), it) }.ok().data.size)
        call<Any> { ConnectClient.deleteDevice(auth.device.data?.id!!, it) }.ok()
        assertEquals(listOf(other), call { ConnectClient.getDevices(emptyList(), it) }.ok().data.map { it.id })
    }

    @Test
    fun appInstancesAndPings() {
        val auth = register()
        // createDevice is the top-level suspend call; buildDeviceResource builds the resource for
        // another hardware id.
        val second = runBlocking { createDevice(ConnectClient.buildDeviceResource("hw-tablet")) }
        // The new instance belongs to that second device, so filtering by the registered device
        // below still yields only the registration's instance.
        val created = call { ConnectClient.createAppInstance(state = "active", fcmToken = "fcm-1", user = auth.user, device = second, onResult = it) }.ok()
        assertEquals("fcm-1", call { ConnectClient.getAppInstance(created.data?.id!!, it) }.ok().data?.attributes?.regId)
        runBlocking { deleteAppInstance(created.data?.id!!) }
        // Once deleteAppInstance has run, the same id answers 404.
        assertEquals("404", call { ConnectClient.getAppInstance(created.data?.id!!, it) }.error().status)
        val mine = call { ConnectClient.getAppInstances(listOf("filter[device]" to auth.device.data?.id!!), it) }.ok()
        assertEquals(listOf(auth.appInstance.data?.id), mine.data.map { it.id })

        // updateAppInstance takes no id and is expected to change the current app instance, the
        // one registration created.
        val updated = call { ConnectClient.updateAppInstance(State.INACTIVE, fcmId = "fcm-2", version = "3.9.7", onResult = it) }.ok()
        assertEquals(auth.appInstance.data?.id, updated.data?.id)
        assertEquals("inactive", updated.data?.attributes?.state)

        assertEquals("online", call { ConnectClient.ping(it) }.ok().data?.attributes?.status?.get("value")?.asString)
        // pingBackend yields a plain string rather than a resource.
        assertEquals("US", call { ConnectClient.pingBackend(it) }.ok())
    }

    @Test
    fun licencesAndPurchasesAreRefused() {
        register()
        assertEquals("403", call { ConnectClient.getLicenses(emptyList(), it) }.error().status)
        assertEquals("license_refused", call { ConnectClient.createLicense("ACTIVATION-1", it) }.error().code)
        // createTransactionSync returns the ConnectResponse directly instead of through a
        // callback.
        val purchase = ConnectClient.createTransactionSync("ana@example.com", "app-1", "vpn.year", "order-1", "purchase-token",
            "39.99", "EUR", 1, "year", 1, "subscription")
        assertEquals("403", purchase.error().status)
    }

    @Test
    fun eventsActionsLocationsDeploymentsAndApps() {
        val auth = register()
        val deviceId = auth.device.data?.id!!
        call<Any> { ConnectClient.createAppEvent("app", "vpn_connected", JsonObject(), onResult = it) }.ok()
        // The synchronous event call with an empty name and zero time is expected to be refused
        // with 422.
        assertEquals("422", ConnectClient.createAppEventSync("", eventTime = 0L).error().status)

        // The action is created against the registration's app instance and device, then updated,
        // read, listed and deleted in turn.
        val action = call { ConnectClient.createAction("lock", auth.appInstance.data?.id!!, deviceId, onResult = it) }.ok().data?.id!!
        call { ConnectClient.updateAction(action, newStatus = "done", onResult = it) }.ok()
        assertEquals("done", call { ConnectClient.getAction(action, it) }.ok().data?.attributes?.status)
        assertEquals(1, call { ConnectClient.getActions(emptyList(), it) }.ok().data.size)
        call<Any> { ConnectClient.deleteAction(action, it) }.ok()

        val location = call { ConnectClient.createDeviceLocation(44.43, 26.1, 12, "2026-12-16T05:00:00Z", onResult = it) }.ok().data?.id!!
        call { ConnectClient.updateDeviceLocation(location, address = "Bucharest", onResult = it) }.ok()
        assertEquals("Bucharest", call { ConnectClient.getDeviceLocation(location, it) }.ok().data?.attributes?.address)
        // Latitude comes back as a string, and single() also requires exactly one stored location.
        assertEquals("44.43", call { ConnectClient.getDeviceLocations(emptyList(), it) }.ok().data.single().attributes?.lat)

        val deployment = call { ConnectClient.createDeployment("app-1", "android", emailAddress = "ana@example.com", onResult = it) }.ok()
        assertTrue(deployment.data?.attributes?.url!!.startsWith("http://"))
        assertEquals(listOf("vpn"), call { ConnectClient.getApps(emptyList(), it) }.ok().data.map { it.id })
        // getAppSync returns the response directly; the vpn app's service attribute is expected to
        // be vpn.
        assertEquals("vpn", ConnectClient.getAppSync("vpn").ok().data?.attributes?.service)
    }

    @Test
    fun hashesAndServerErrors() {
        // sha1 yields lowercase hex, compared here with a fixed digest.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"))
        // With a salt, sha256 hashes the salt prepended to the input.
        assertEquals(sha256("salt" + "abc"), sha256("abc", "salt"))
        // An algorithm name that is not recognised gives an empty string.
        assertEquals("", hash("abc", algorithm = "none"))

        // parseError reads an OAuth-style body. The error field becomes code, error_description
        // becomes detail, and the HTTP status becomes status as a string.
        val oauth = HttpException(Response.error<Any>(400, """{"error":"invalid_grant","error_description":"expired"}""".toResponseBody()))
        val parsed = parseError(oauth)
        assertEquals(listOf("400", "expired", "invalid_grant"), listOf(parsed.status, parsed.detail, parsed.code))
        val notJson = HttpException(Response.error<Any>(502, "Bad gateway".toResponseBody()))
        // A body that is not JSON still yields the status.
        assertEquals("502", parseError(notJson).status)
    }
}
