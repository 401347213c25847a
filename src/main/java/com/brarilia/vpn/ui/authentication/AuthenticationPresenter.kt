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
import com.brarilia.vpn.util.auth.SessionStore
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
            view?.showOtpFragment(email, context?.getString(R.string.auth_otp_empty).orEmpty())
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
        val body = error?.networkResponse?.data?.let { String(it) }.orEmpty()
        when {
            body.contains("invalid_otp") || body.contains("expired_otp") || body.contains("otp_required") ->
                view.showOtpFragment(email, view.context.getString(R.string.auth_otp_wrong))
            body.contains("invalid_grant") -> view.showPasswordError(R.string.auth_wrong_password)
            body.contains("email_taken") -> view.displayErrorDialog(R.string.auth_error_title, R.string.auth_email_taken)
            body.contains("invalid_email") -> view.displayErrorDialog(R.string.auth_error_title, R.string.auth_invalid_email)
            else -> view.makeToast(R.string.auth_no_connection, Toast.LENGTH_LONG)
        }
    }

    /** One request's outcome, told to the screen. */
    private inner class Outcome : AuthenticationListener, UserCreationListener {
        override fun onAuthSuccess() {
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
