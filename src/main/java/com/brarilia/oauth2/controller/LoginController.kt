package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

/**
 * LoginController is responsible for managing user authentication.
 */
class LoginController(val dataHolder: OAuthDataHolder,
                      val isDeviceTablet: Boolean? = null) {

    private val TAG = "LoginController"

    /**
     * Use this method in order to authenticate the user automatically with a custom login token
     * after the anonymous token has been retrieved successfully.
     *
     * @param customLoginToken  custom login token
     * @param authenticationListener  listener for handling auth results
     * @param userCreationListener  listener for handling user fetch results
     */
    fun autoLogin(customLoginToken: String, authenticationListener: AuthenticationListener,
                  userCreationListener: UserCreationListener) {

        Log.d(TAG, "login with Custom Login Token")
        val anonymousToken = dataHolder.anonymousAccessToken
        // The anonymous token authorizes the login request, so calling this before OAuth
        // initialization throws instead of reporting through a listener.
        if (TextUtils.isEmpty(anonymousToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val authorisation = OAuthApiUtils.getAuthorisation(anonymousToken)
        NetworkManager.fetchAutologinToken(authorisation, customLoginToken,
                object : NetworkResultListener {
                    override fun executeOnSuccess(response: JSONObject) {
                        // parseToken writes the tokens into dataHolder. The permanent token is
                        // then read back from the holder, not from the response.
                        JsonParser.parseToken(response, dataHolder)
                        if (dataHolder.permanentAccessToken == null || dataHolder.permanentAccessToken.isEmpty()) {
                            return
                        }
                        // The user fetch and the device fetch start together here. Only the device
                        // result drives authenticationListener; the user result goes to
                        // userCreationListener alone.
                        val userController = UserController(dataHolder.permanentAccessToken)
                        userController.fetchUser(userCreationListener, dataHolder)

                        val deviceController = DeviceController(dataHolder.permanentAccessToken, dataHolder)
                        deviceController.fetchDevice(object : DeviceCreationListener {
                            override fun onDeviceCreationSuccess() {
                                authenticationListener.onAuthSuccess()
                            }

                            override fun onDeviceCreationError(error: VolleyError?) {
                                if (error == null) {
                                    return
                                }
                                authenticationListener.onAuthError(error)
                            }
                        })
                    }

                    // When the token request fails, no user or device fetch is started.
                    override fun executeOnError(error: VolleyError) {
                        authenticationListener.onAuthError(error)
                    }
                })
    }

    /**
     * This method authenticates the user with an email address and a password.
     * The received token is parsed into the data holder.
     *
     * @param email  email address to be used as login credential
     * @param password  password to be used as login credential
     * @param otp  one time password
     * @param isDeviceTrusted  trusted property sent with the get token password request
     * @param authenticationListener  listener for handling auth results
     */
    fun loginWithEmailPassword(email: String, password: String,
                               otp: String? = null,
                               isDeviceTrusted: Boolean = false,
                               captchaToken: String? = null,
                               authenticationListener: AuthenticationListener,
                               userCreationListener: UserCreationListener,
                               trustedTokenListener: TrustedTokenListener? = null
    ) {

        Log.d(TAG, "loginWithEmailPassword email $email")
        // As in a sign-up, the user's token stands in for the anonymous one that a login cleared;
        // with neither, OAuth initialization has not run yet.
        val anonymousAccessToken = dataHolder.anonymousAccessToken.ifEmpty { dataHolder.permanentAccessToken }
        if (TextUtils.isEmpty(anonymousAccessToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val authorisation = OAuthApiUtils.getAuthorisation(anonymousAccessToken)
        // The trusted token is read synchronously before the request is sent. It is null when no
        // trustedTokenListener is given, and it is sent together with isDeviceTrusted.
        val trustedTokenValue = trustedTokenListener?.onTrustedTokenRetrieved()
        // Email and social login share LoginNetworkListener, so both follow the same sequence
        // after the token: trusted token, then user, then device.
        NetworkManager.fetchEmailLoginToken(authorisation, email, password,
                otp, trustedTokenValue, isDeviceTrusted,
                captchaToken, LoginNetworkListener(
                dataHolder, authenticationListener, userCreationListener, trustedTokenListener))
    }

    /**
     * This method authenticates the user with an auth token retrieved from facebook/google.
     * The received token is parsed into the data holder.
     *
     * @param authToken     auth token of the user from facebook/google
     * @param grantType     grant type fb or google
     * @param otp  one time password
     * @param authenticationListener  listener for handling auth results
     */
    fun loginWithFbOrGoogle(authToken: String, grantType: String,
                            otp: String?,
                            isDeviceTrusted: Boolean,
                            authenticationListener: AuthenticationListener,
                            userCreationListener: UserCreationListener,
                            trustedTokenListener: TrustedTokenListener?
    ) {

        // Only the grant type is logged here, never the auth token.
        Log.i(TAG, "loginWithFbOrGoogle grant_type=$grantType")
        val anonymousAccessToken = dataHolder.anonymousAccessToken
        if (TextUtils.isEmpty(anonymousAccessToken)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val authorisation = OAuthApiUtils.getAuthorisation(anonymousAccessToken)
        // This works the same way as in loginWithEmailPassword: the stored trusted token is read
        // before the request.
        val trustedTokenValue = trustedTokenListener?.onTrustedTokenRetrieved()
        NetworkManager.fetchLoginWithFbOrGoogleToken(authorisation, authToken,
                trustedTokenValue, grantType, otp, isDeviceTrusted,
                LoginNetworkListener(dataHolder, authenticationListener, userCreationListener, trustedTokenListener))
    }

    /**
     * Logout
     * @see NetworkManager#logout(accessToken, refreshToken, listener)
     */
    fun logout(accessToken: String, refreshToken: String, listener: NetworkResultListener) {
        Log.d(TAG, "logout")
        // The tokens come from the caller, not from dataHolder, so any pair can be revoked.
        NetworkManager.logout(accessToken, refreshToken, listener)
    }

    /**
     * This class handles the result of the login network request.
     */
    class LoginNetworkListener(private val dataHolder: OAuthDataHolder,
                               internal val authenticationListener: AuthenticationListener,
                               private val userCreationListener: UserCreationListener,
                               private val trustedTokenListener: TrustedTokenListener?) : NetworkResultListener {

        /**
         * on success parse the token and store the auth data. Then fetch user details
         * and device info.
         */
        override fun executeOnSuccess(response: JSONObject) {

            //retrieve trusted token
            val trustedToken = JsonParser.parseTrustedToken(response)
            // Only a non-empty trusted token is passed on. This runs before parseToken, so the
            // listener gets it even when the response holds no permanent token.
            if (trustedToken.isNotEmpty()) {
                trustedTokenListener?.onTrustedTokenReceived(trustedToken)
            }

            //retrieve credentials
            JsonParser.parseToken(response, dataHolder)
            val permanentToken = dataHolder.permanentAccessToken
            if (permanentToken == null || permanentToken.isEmpty()) {
                return
            }
            val userController = UserController(dataHolder.permanentAccessToken)
            // Unlike autoLogin, the device fetch waits for the user fetch to succeed. A user
            // failure goes only to userCreationListener, and authenticationListener is not called.
            userController.fetchUser(object : UserCreationListener {
                override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
                    // The caller's listener is called without the user data response.
                    userCreationListener.onUserCreationSuccess()

                    // The device fetch gets the same dataHolder and the permanent token that the
                    // user fetch used.
                    val deviceController = DeviceController(dataHolder.permanentAccessToken, dataHolder)
                    deviceController.fetchDevice(object : DeviceCreationListener {
                        override fun onDeviceCreationSuccess() {
                            authenticationListener.onAuthSuccess()
                        }

                        override fun onDeviceCreationError(error: VolleyError?) {
                            if (error == null) {
                                return
                            }
                            authenticationListener.onAuthError(error)
                        }
                    })
                }

                override fun onUserCreationError(error: VolleyError?) {
                    userCreationListener.onUserCreationError(error)
                }

            }, dataHolder)
        }

        /**
         * on error forward the error to the AuthenticationListener
         */
        override fun executeOnError(error: VolleyError) {
            // A failed token request is forwarded as an auth error, and the trusted token listener
            // is not called.
            authenticationListener.onAuthError(error)
        }
    }
}
