/*
 * Sends sign-up and login requests through ConnectClient and reports each outcome asynchronously
 * as an AuthenticatorResult passed to the caller's callback. Login calls first build a header map
 * of one-time-password and device-trust values with buildOtpHeaders, while registration sends
 * none. Every success passes through handleAuthSuccess, which stores the device id in Settings
 * before converting the user, so the id is saved even when conversion fails. Error responses are
 * wrapped without change.
 */
package com.brarilia.common.sso

import com.brarilia.common.database.Settings
import com.brarilia.common.sso.model.User
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.ConnectResponse

/**
 * Performs authentication with the different login methods and reports the user info
 * together with the trusted token, if one was returned.
 */
class Authenticator {
    /**
     * Shared string keys; the header names and their fixed values are only written by
     * buildOtpHeaders.
     */
    companion object {
        // Error constants
        const val INVALID_CREDENTIALS = "invalid_credentials"
        const val RETRIES_EXCEEDED = "retries_exceeded"
        const val EMAIL_ALREADY_EXISTS = "21111"
        const val PASSWORD_NOT_COMPLEX = "911"
        const val DISABLED_ACCOUNT = "disabled_account"
        const val INVALID_OTP = "invalid_otp"
        const val EXPIRED_OTP = "expired_otp"
        const val REQUIRED_CAPTCHA = "required_captcha"

        // 2FA constants
        const val HEADER_2FA = "x-brarilia-otp"
        const val HEADER_2FA_TRUSTED = "x-brarilia-browser-trusted"
        const val HEADER_2FA_OS = "x-brarilia-os"
        const val OS_2FA = "android"
        const val HEADER_2FA_BROWSER = "x-brarilia-browser"
        const val BROWSER_2FA = "mobile"
        const val HEADER_2FA_TOKEN = "x-brarilia-token"
        const val HEADER_2FA_PHONE = "x-brarilia-phone"
    }

    /**
     * No header map is sent here, so OTP and trust values cannot travel with a registration, but
     * results are handled exactly as in the login methods.
     */
    fun performEmailRegister(name: String, email: String, password: String, callback: (AuthenticatorResult) -> Unit) {
        ConnectClient.registerWithEmail(name, email, password) { authResponse ->
            when (authResponse) {
                is ConnectResponse.Success -> handleAuthSuccess(authResponse, callback)
                is ConnectResponse.Error -> callback(AuthenticatorResult.Error(authResponse))
            }
        }
    }

    /**
     * Each optional argument left null adds no header, so a call with only email and password
     * sends an empty map.
     */
    fun performEmailLogin(email: String, password: String, captcha: String? = null, otpCode: String? = null, trustedDevice: Boolean? = null, trustedToken: String? = null, callback: (AuthenticatorResult) -> Unit) {
        val headersMap = buildOtpHeaders(otpCode, trustedDevice, trustedToken)

        ConnectClient.loginWithEmail(email, password, captcha, headersMap) { authResponse ->
            when (authResponse) {
                is ConnectResponse.Success -> handleAuthSuccess(authResponse, callback)
                is ConnectResponse.Error -> callback(AuthenticatorResult.Error(authResponse))
            }
        }
    }

    /**
     * Same flow as email login, with the Google token in place of email and password.
     */
    fun performGoogleAuth(googleToken: String, captcha: String? = null, otpCode: String? = null, trustedDevice: Boolean? = null, trustedToken: String? = null, callback: (AuthenticatorResult) -> Unit) {
        val headersMap = buildOtpHeaders(otpCode, trustedDevice, trustedToken)

        ConnectClient.loginWithGoogle(googleToken, captcha, headersMap) { authResponse ->
            when (authResponse) {
                is ConnectResponse.Success -> handleAuthSuccess(authResponse, callback)
                is ConnectResponse.Error -> callback(AuthenticatorResult.Error(authResponse))
            }
        }
    }

    /**
     * Same flow as email login, with the Facebook token in place of email and password.
     */
    fun performFacebookAuth(facebookToken: String, captcha: String? = null, otpCode: String? = null, trustedDevice: Boolean? = null, trustedToken: String? = null, callback: (AuthenticatorResult) -> Unit) {
        val headersMap = buildOtpHeaders(otpCode, trustedDevice, trustedToken)

        ConnectClient.loginWithFacebook(facebookToken, captcha, headersMap) { authResponse ->
            when (authResponse) {
                is ConnectResponse.Success -> handleAuthSuccess(authResponse, callback)
                is ConnectResponse.Error -> callback(AuthenticatorResult.Error(authResponse))
            }
        }
    }

    private fun handleAuthSuccess(authResponse: ConnectResponse.Success<AuthResources>, callback: (AuthenticatorResult) -> Unit) {
        // A response without device data stores an empty string instead of skipping the save.
        Settings.saveDeviceId(authResponse.result.device.data?.id ?: "")

        val user = User.fromUserResource(authResponse.result.user)

        // A null User, from missing data or attributes, becomes an Error with code "-1", so the
        // caller sees a failure even though the server answered with success.
        user?.let {
            callback(AuthenticatorResult.Success(user, authResponse.result.trustedToken))
        } ?: callback(AuthenticatorResult.Error(ConnectResponse.Error("-1")))
    }

    /**
     * Builds a new map on each call. For example, otpCode "123456", trustedDevice true and
     * trustedToken null give four entries: the OTP, OS "android", browser "mobile" and trusted
     * "true". A false or null trustedDevice adds none of those three.
     */
    private fun buildOtpHeaders(otpCode: String?, trustedDevice: Boolean?, trustedToken: String?): MutableMap<String, String> {
        val headersMap = mutableMapOf<String, String>()

        otpCode?.let { headersMap[HEADER_2FA] = otpCode }

        if (trustedDevice == true) {
            headersMap[HEADER_2FA_OS] = OS_2FA
            headersMap[HEADER_2FA_BROWSER] = BROWSER_2FA
            headersMap[HEADER_2FA_TRUSTED] = true.toString()
        }

        trustedToken?.let {
            headersMap[HEADER_2FA_TOKEN] = trustedToken
        }

        return headersMap
    }
}
