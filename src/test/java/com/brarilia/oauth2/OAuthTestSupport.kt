/*
 * Gives the OAuth tests one environment: a local BackendServer with the OAuth API registered,
 * Backend's server URLs pointed at it before each test, the session store and a running Volley
 * queue that sends through OkHttp. A test starts a client call with an Outcome as its listener and
 * blocks in await, which idles Robolectric's main looper, where Volley delivers responses, until
 * the Outcome completes. Outcome implements every listener the client uses and reduces each
 * callback to one string, so assertions compare plain text. initSession, newAnonymousSession and
 * register build on await to put the store into an anonymous or registered state.
 */
package com.brarilia.oauth2

import android.os.Looper
import com.android.volley.Header
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpResponse
import com.android.volley.toolbox.NoCache
import com.brarilia.common.backend.Backend
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.TrialListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.stubs.server.BackendServer
import com.brarilia.stubs.server.OAuthApi
import com.brarilia.vpn.util.auth.SessionStore
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * Test host for the account client: the stand-in backend on loopback, Backend's URLs pointed at it,
 * and a Volley queue whose HTTP goes through OkHttp (the JVM's HttpURLConnection has no PATCH).
 */
abstract class OAuthTestSupport {

    protected val server = BackendServer()
    protected val api: OAuthApi = OAuthApi.register(server)
    protected val context = RuntimeEnvironment.getApplication()
    protected val store = SessionStore
    /**
     * With NoCache every request reaches the server; start launches the network dispatcher
     * threads, without which requests would stay queued.
     */
    protected val queue = RequestQueue(NoCache(), BasicNetwork(OkHttpStack())).apply { start() }

    @Before
    fun startServer() {
        val base = server.start()
        // Runs before any request, so every client call resolves against the local server's
        // address.
        Backend.selectServer(base + "android/v2/", base, base + "v2/", arrayOf())
    }

    @After
    fun stopServer() {
        // The queue stops before the server, so no dispatcher is left sending to a closed port.
        queue.stop()
        server.stop()
    }

    /**
     * Runs the anonymous set-up (client, user, device, tokens, app instance) into the session store,
     * then lets a second pass on the clock, which Robolectric holds still, so the new tokens are not due.
     */
    protected fun initSession(isRegistered: Boolean = false, oldAccessToken: String = ""): String =
            await { outcome ->
                OAuthApiUtils.initClientOauth(context, isRegistered, "client-secret", "partner-1", "VPN", store,
                        oldAccessToken = oldAccessToken, requestQueue = queue, oauthInitListener = outcome)
            }.also { ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) }

    /** Starts a new anonymous session on this device, as after a fresh install. */
    protected fun newAnonymousSession() {
        // Clearing oauth_session removes the stored user and device documents, so the following
        // set-up starts with nothing stored.
        context.getSharedPreferences("oauth_session", 0).edit().clear().commit()
        assertEquals("ok", initSession())
    }

    /** Signs up with email and password, which also logs in. */
    protected fun register(email: String, password: String = "secret-pw"): String = await { outcome ->
        OAuthController(store).register(email, password, OAuthApiUtils.initAnonymousUser(context), false, outcome, Outcome())
    }

    /** Starts [action] and idles the main looper until its outcome is known. */
    protected fun await(action: (Outcome) -> Unit): String {
        // action must hand the Outcome to a call that completes it; otherwise idleUntil gives up
        // after ten seconds.
        val outcome = Outcome()
        action(outcome)
        idleUntil { outcome.isDone }
        // get does not block here, because isDone already holds.
        return outcome.get()
    }

    /** Idles the main looper until [condition] holds. */
    protected fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Idling runs the callbacks already posted to the main looper; the short sleep gives
            // Volley's threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "no answer within 10 s" }
            Thread.sleep(5)
        }
    }

    /** The "data.attributes" of a stored document. */
    protected fun attributes(document: String): JSONObject =
            JSONObject(document).getJSONObject("data").getJSONObject("attributes")

    /** Every listener of the client at once: "ok", or "error <HTTP status> <code>". */
    class Outcome : CompletableFuture<String>(), AuthenticationListener, UserCreationListener, DeviceCreationListener,
            NetworkResultListener, OauthInitListener, AppInstanceUpdateListener, TrialListener, OAuthMigrationListener,
            RefreshTokenListener {
        // response keeps the JSON of a success that carried one and error the last failure, for
        // tests that need more than the string.
        var response: JSONObject? = null
        var error: VolleyError? = null

        private fun ok(json: JSONObject? = null) {
            response = json
            complete("ok")
        }

        private fun failed(error: VolleyError?) {
            this.error = error
            // The status is null when there was no network response; element 2 of parseError's
            // list is the error code, so a 400 with invalid_email becomes "error 400
            // invalid_email".
            complete(if (error == null) "error" else "error ${error.networkResponse?.statusCode} ${OAuthApiUtils.parseError(error)[2]}")
        }

        override fun onAuthSuccess() = ok()
        override fun onAuthError(error: VolleyError) = failed(error)
        override fun onUserCreationSuccess(userDataResponse: JSONObject?) = ok(userDataResponse)
        override fun onUserCreationError(error: VolleyError?) = failed(error)
        override fun onDeviceCreationSuccess() = ok()
        override fun onDeviceCreationError(error: VolleyError?) = failed(error)
        override fun executeOnSuccess(response: JSONObject) = ok(response)
        override fun executeOnError(error: VolleyError) = failed(error)
        override fun onInitSuccess() = ok()
        override fun onInitError(error: VolleyError?) = failed(error)
        // This overload puts the given type after the status instead of the parsed code, as in
        // "error 401 migrate_old_account_token_refresh".
        override fun onInitError(error: VolleyError, type: String) {
            complete("error ${error.networkResponse?.statusCode} $type")
        }
        override fun onUpdateSuccess() = ok()
        // No error object comes with this callback, so it completes with the bare "error".
        override fun onUpdateError() = failed(null)
        override fun onTrialSuccess(response: JSONObject) = ok(response)
        override fun onTrialError(error: VolleyError?) = failed(error)
        override fun oauthMigrationListenerSuccess(accessToken: String) = ok()
        // The failed step's name takes the place of the code.
        override fun oauthMigrationListenerError(error: VolleyError, step: String) {
            complete("error ${error.networkResponse?.statusCode} $step")
        }
        override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) = ok()
        override fun onRefreshTokenError(error: VolleyError?) = failed(error)
    }

    /** Volley's HTTP through OkHttp. */
    private class OkHttpStack : BaseHttpStack() {
        private val client = OkHttpClient()

        /**
         * In the map sum the right side wins, and builder.header replaces, so a name present in
         * both keeps the value from additionalHeaders.
         */
        override fun executeRequest(request: Request<*>, additionalHeaders: Map<String, String>): HttpResponse {
            val builder = okhttp3.Request.Builder().url(request.url)
            (request.headers + additionalHeaders).forEach { (name, value) -> builder.header(name, value) }
            // A request with no body gets an empty one, because OkHttp's post, put and patch need
            // a body; GET ignores it.
            val body = (request.body ?: ByteArray(0)).toRequestBody(request.bodyContentType.toMediaTypeOrNull())
            when (request.method) {
                Request.Method.GET -> builder.get()
                Request.Method.DELETE -> builder.delete()
                Request.Method.POST -> builder.post(body)
                Request.Method.PUT -> builder.put(body)
                Request.Method.PATCH -> builder.patch(body)
                else -> throw IllegalArgumentException("method ${request.method}")
            }
            val response = client.newCall(builder.build()).execute()
            // The whole body is read into memory; a missing body becomes an empty array for
            // HttpResponse.
            val bytes = response.body?.bytes() ?: ByteArray(0)
            // OkHttp headers are name and value pairs, each turned into one Volley Header, so
            // repeated names stay separate.
            return HttpResponse(response.code, response.headers.map { Header(it.first, it.second) }, bytes)
        }
    }
}
