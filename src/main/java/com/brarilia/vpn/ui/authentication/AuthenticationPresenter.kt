package com.brarilia.vpn.ui.authentication

import android.content.Context
import android.widget.Toast
import com.android.volley.VolleyError
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.DeviceInfo
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.vpn.R
import com.brarilia.vpn.eventbus.LoginSuccess
import com.brarilia.vpn.util.auth.SessionStore
import de.greenrobot.event.EventBus
import org.json.JSONObject

/**
 * Signs the user in or up with the account backend and tells the screen the outcome; a login that
 * needs a one-time code goes through the code step with the same email and password.
 */
class AuthenticationPresenter private constructor() {

    @JvmField
    var view: AuthenticationViewContract? = null

    @JvmField
    var context: Context? = null

    private var email = ""
    private var password = ""
    private var phoneNumber = ""

    fun signIn(email: String, password: String) {
        if (!checkFields(email, password)) return
        login(null)
    }

    fun signUp(email: String, password: String) {
        if (!checkFields(email, password)) return
        val context = context ?: return
        OAuthController(SessionStore).register(email, password, OAuthApiUtils.initAnonymousUser(context),
                DeviceInfo.isTablet(context), Outcome(), Outcome())
    }

    /** Sends the login again with the code the user typed. */
    fun verifyOtp(code: String) {
        if (code.isEmpty()) {
            view?.showOtpFragment(phoneNumber, context?.getString(R.string.auth_otp_empty).orEmpty())
            return
        }
        login(code)
    }

    private fun login(otp: String?) {
        val context = context ?: return
        OAuthController(SessionStore).loginEmail(email, password, otp, isDeviceTablet = DeviceInfo.isTablet(context),
                authenticationListener = Outcome(), userCreationListener = Outcome())
    }

    private fun checkFields(email: String, password: String): Boolean {
        this.email = email.trim()
        this.password = password
        if (this.email.isEmpty() || password.isEmpty()) {
            view?.displayErrorDialog(R.string.auth_error_title, R.string.auth_empty_fields)
            return false
        }
        return true
    }

    private fun onError(error: VolleyError?) {
        val view = view ?: return
        view.dismissDialog()
        // The backend names the error in the third entry of parseError; a 401 with invalid_otp or
        // expired_otp asks for the code sent to the phone whose ending the headers carry.
        val code = error?.let { OAuthApiUtils.parseError(it)[2] }.orEmpty()
        when {
            error?.networkResponse?.statusCode == 401 && (code == "invalid_otp" || code == "expired_otp") -> {
                phoneNumber = error?.let { OAuthApiUtils.parseOptNumber(it) }.orEmpty().ifEmpty { phoneNumber }
                view.showOtpFragment(phoneNumber, view.context.getString(
                        if (code == "expired_otp") R.string.auth_otp_expired else R.string.auth_otp_wrong))
            }
            code == "invalid_grant" -> view.showPasswordError(R.string.auth_wrong_password)
            code == "email_taken" -> view.displayErrorDialog(R.string.auth_error_title, R.string.auth_email_taken)
            code == "invalid_email" -> view.displayErrorDialog(R.string.auth_error_title, R.string.auth_invalid_email)
            else -> view.makeToast(R.string.auth_no_connection, Toast.LENGTH_LONG)
        }
    }

    /** One request's outcome, told to the screen. */
    private inner class Outcome : AuthenticationListener, UserCreationListener {
        override fun onAuthSuccess() {
            EventBus.getDefault().post(LoginSuccess())
            view?.dismissDialog()
            view?.onFinishSetup()
        }

        override fun onAuthError(error: VolleyError) = onError(error)

        override fun onUserCreationSuccess(userDataResponse: JSONObject?) {}

        override fun onUserCreationError(error: VolleyError?) = onError(error)
    }

    companion object {
        private val instance = AuthenticationPresenter()

        @JvmStatic
        fun getInstance(): AuthenticationPresenter = instance
    }
}
