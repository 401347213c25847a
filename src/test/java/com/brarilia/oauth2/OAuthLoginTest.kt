/*
 * Exercises the account client's logins through OAuthController against the local BackendServer:
 * email sign-up, email login with and without a captcha token, a Google ID token and auto-login by
 * an issued code. Each test first runs the anonymous set-up, and the login tests clear it and set
 * up a new anonymous session after registering. Every result is an Outcome string, "ok" or "error
 * <status> <code>", checked together with the tokens left in the shared session store.
 */
package com.brarilia.oauth2

import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.ReCaptchaController
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OAuthLoginTest : OAuthTestSupport() {

    private val email = "ann@example.com"

    /**
     * The returned string comes from the authentication listener alone; user creation reports to a
     * separate Outcome that nobody waits for.
     */
    private fun loginEmail(password: String, captcha: String? = null) = await {
        OAuthController(store).loginEmail(email, password, captchaToken = captcha, isDeviceTablet = false,
                authenticationListener = it, userCreationListener = Outcome())
    }

    @Test
    fun registeringWithEmailLogsTheUserIn() {
        initSession()

        assertEquals("ok", register(email))

        assertTrue(store.permanentAccessToken.isNotEmpty())
        // A successful sign-up is expected to empty the anonymous token, leaving the permanent one
        // as the session's token.
        assertEquals("", store.anonymousAccessToken)
        // The email is read back from the user document kept in the oauth_session preferences,
        // under data.attributes.
        assertEquals(email, attributes(context.getSharedPreferences("oauth_session", 0).getString("user", "")!!).getString("email"))
    }

    @Test
    fun registeringWithAnEmptyEmailIsRefused() {
        initSession()

        val user = Outcome()
        OAuthController(store).register("", "secret-pw", OAuthApiUtils.initAnonymousUser(context), false, Outcome(), user)
        // Here the user-creation listener is the one awaited, since the refusal of the empty email
        // is expected to arrive there.
        idleUntil { user.isDone }

        assertEquals("error 400 invalid_email", user.get())
        assertEquals("", store.permanentAccessToken)
    }

    @Test
    fun loginWithEmailAfterACaptcha() {
        initSession()
        register(email)
        newAnonymousSession()

        val result = await { outcome ->
            ReCaptchaController().verifyWithRecaptcha(context, "site-key", object : ReCaptchaListener {
                override fun onCaptchaSuccess(token: String) {
                    OAuthController(store).loginEmail(email, "secret-pw", captchaToken = token, isDeviceTablet = false,
                            authenticationListener = outcome, userCreationListener = Outcome())
                }

                override fun onCaptchaError(errorCode: Int) {
                    outcome.complete("captcha error $errorCode")
                }
            })
        }

        assertEquals("ok", result)
        assertTrue(store.permanentAccessToken.isNotEmpty())
    }

    @Test
    fun aWrongPasswordEndsInTheAuthError() {
        initSession()
        register(email)
        newAnonymousSession()

        assertEquals("error 400 invalid_grant", loginEmail("wrong-pw"))
        assertEquals("", store.permanentAccessToken)
    }

    @Test
    fun loginWithAGoogleToken() {
        initSession()

        assertEquals("ok", await {
            OAuthController(store).loginWithFbOrGoogle("google-id-token", OauthParams.GOOGLE_GRANT_TYPE, isDeviceTablet = false,
                    authenticationListener = it, userCreationListener = Outcome())
        })
        assertTrue(store.permanentAccessToken.isNotEmpty())
    }

    @Test
    fun autoLoginWithACustomToken() {
        initSession()
        register(email)
        newAnonymousSession()
        // The code is issued by the backend for the account registered above.
        val code = api.issueLoginCode(email)

        assertEquals("ok", await { OAuthController(store).autoLogin(code, false, it, Outcome()) })
        assertTrue(store.permanentAccessToken.isNotEmpty())
    }
}
