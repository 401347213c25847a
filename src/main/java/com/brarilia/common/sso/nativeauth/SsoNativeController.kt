/*
 * Runs native e-mail, social and registration sign-ins through an OAuthController and turns the
 * listener callbacks into EventBus events for the screen to observe. Each login saves itself in
 * lastLogin as a closure over its arguments, so captcha can replay the same request with the
 * solved token. registering records whether the latest call was register, and this decides how a
 * user-creation error is reported. The controller passes itself as the authentication and
 * user-creation listener of every request it starts.
 */
package com.brarilia.common.sso.nativeauth

import android.content.Context
import com.android.volley.VolleyError
import com.brarilia.common.sso.Authenticator
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.controller.ReCaptchaController
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * The native sign-in screen's calls into the OAuth client; every outcome is posted on the default
 * EventBus ([OAuthResult], [OAuthCreateUserError], [OAuthCaptchaError]). A solved captcha repeats
 * the last e-mail log in with the captcha's answer.
 */
class SsoNativeController(dataHolder: OAuthDataHolder) : AuthenticationListener, UserCreationListener {

    private val oauthController = OAuthController(dataHolder)
    /**
     * Replayed by captcha. It is empty until the first login, so a captcha solved before any login
     * does nothing.
     */
    private var lastLogin: (captcha: String?) -> Unit = {}
    /**
     * Set by each entry point; only onUserCreationError reads it.
     */
    private var registering = false

    fun login(email: String, password: String, isTablet: Boolean, trustedTokenListener: TrustedTokenListener) {
        registering = false
        // The closure captures the credentials, device type and listeners, so a retry needs
        // nothing but the captcha answer.
        lastLogin = { captcha ->
            oauthController.loginEmail(email, password, captchaToken = captcha, isDeviceTablet = isTablet,
                authenticationListener = this, userCreationListener = this, trustedTokenListener = trustedTokenListener)
        }
        lastLogin(null)
    }

    fun loginWithGoogleOrFacebook(token: String, grantType: String, isTablet: Boolean, trustedTokenListener: TrustedTokenListener) {
        registering = false
        // The social login takes no captcha: the replay ignores its argument and repeats the same
        // token login.
        lastLogin = {
            oauthController.loginWithFbOrGoogle(token, grantType, isDeviceTablet = isTablet,
                authenticationListener = this, userCreationListener = this, trustedTokenListener = trustedTokenListener)
        }
        lastLogin(null)
    }

    fun register(email: String, password: String, user: User, isTablet: Boolean) {
        registering = true
        // Not stored in lastLogin. The controller is passed both as authentication listener and as
        // user-creation listener.
        oauthController.register(email, password, user, isTablet, this, this)
    }

    fun captcha(context: Context, token: String) {
        // A solved captcha replays the last login with the answer. A failed one posts only
        // OAuthCaptchaError with the status code, and no OAuthResult.
        ReCaptchaController().verifyWithRecaptcha(context, token, object : ReCaptchaListener {
            override fun onCaptchaSuccess(token: String) = lastLogin(token)

            override fun onCaptchaError(errorCode: Int) = EventBus.getDefault().post(OAuthCaptchaError(errorCode))
        })
    }

    // The flow ends once the device is fetched after the user (and, when registering, after the
    // account is created and logged in).
    override fun onAuthSuccess() = EventBus.getDefault().post(OAuthResult(true))

    /**
     * Every failed authentication reaches the screen as OAuthResult(false) carrying the Volley
     * error.
     */
    override fun onAuthError(error: VolleyError) = EventBus.getDefault().post(OAuthResult(false, error))

    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
        // the account exists; the log in that follows reports through onAuthSuccess / onAuthError
    }

    override fun onUserCreationError(error: VolleyError?) {
        // Outside registration, or when there is no HTTP response to parse, the error becomes a
        // plain failed result. A null error is replaced so that the event always carries one.
        if (!registering || error?.networkResponse == null) {
            EventBus.getDefault().post(OAuthResult(false, error ?: VolleyError("no user")))
            return
        }
        // The parsed error's element at index 2 is the code compared with Authenticator's
        // constants.
        val code = OAuthApiUtils.parseError(error)[2]
        // Maps the backend code to the screen's create-user codes; any other code becomes
        // CREATE_USER_UNKNOWN_ERROR.
        EventBus.getDefault().post(OAuthCreateUserError(when (code) {
            Authenticator.EMAIL_ALREADY_EXISTS -> SsoOtpActivity.CREATE_USER_ALREADY_EXIST_ERROR_CODE
            Authenticator.PASSWORD_NOT_COMPLEX -> SsoOtpActivity.CREATE_USER_PASSWORD_COMPLEXITY_IS_LOW
            else -> SsoOtpActivity.CREATE_USER_UNKNOWN_ERROR
        }))
    }
}
