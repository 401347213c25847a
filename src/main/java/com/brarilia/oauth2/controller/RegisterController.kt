package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

/**
 * Handles user signup.
 */
internal class RegisterController
    (
        val anonymousUser: User,
        private val email: String,
        private val password: String,
        /** The AuthenticationListener referend.  */
        val authenticationListener: AuthenticationListener,
        /** The UserCreationListener referend.  */
        val userCreationListener: UserCreationListener,
        /** The OAuthDataHolder referend.  */
        val dataHolder: OAuthDataHolder,
        /** The flag that indicates deviceType used by the SDK.  */
        val isDeviceTablet: Boolean) {

    /** The class tag.  */
    private val TAG = "OAuthRegisterController"

    /**
     * Handles user signup.
     *
     * @param user       The User to be created.
     */
    fun register(user: User) {
        Log.d(TAG, "register email " + email)
        // The session's access token authorises the sign-up: the anonymous one, or the user's once
        // signed in (a login clears the anonymous one). With neither this throws synchronously,
        // before any field is changed or any request is sent.
        val anonymousToken = dataHolder.anonymousAccessToken.ifEmpty { dataHolder.permanentAccessToken }
        if (!TextUtils.isEmpty(anonymousToken)) {
            val authorisation = OAuthApiUtils.getAuthorisation(anonymousToken)

            // anonymousUser keeps these credentials from here on, even if the creation request
            // later fails.
            anonymousUser.email = email
            anonymousUser.password = password
            NetworkManager.createAnonymousUser(
                    authorisation,
                    user,
                    object : NetworkResultListener {
                        override fun executeOnSuccess(response: JSONObject) {
                            Log.i(TAG, "response=" + response)
                            // The order matters: user data is stored first, then success is
                            // reported, then a login starts with the same email and password.
                            // Login results go to authenticationListener. Its user-creation events
                            // go through RegisterUserCreationListener, which wraps this controller
                            // rather than the caller's listener.
                            if (JsonParser.isResponseCorrect(response)) {
                                dataHolder.saveUserData(response.toString())
                                userCreationListener.onUserCreationSuccess()
                                // We have successful user creation, where directly login user
                                val loginController = LoginController(dataHolder, isDeviceTablet)
                                loginController
                                        .loginWithEmailPassword(
                                                email,
                                                password,
                                                authenticationListener = authenticationListener,
                                                userCreationListener = RegisterUserCreationListener(this@RegisterController))
                            } else {
                                // A null error means a response arrived but failed the JsonParser
                                // check. This is how it differs from a transport failure, which
                                // passes a VolleyError.
                                userCreationListener.onUserCreationError(null)
                            }
                        }

                        override fun executeOnError(error: VolleyError) {
                            userCreationListener.onUserCreationError(error)
                        }
                    })
        } else {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
    }
}
