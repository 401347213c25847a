/*
 * Wraps calls on the current user's record, each authorised by the token given at construction and
 * turned into a header by OAuthApiUtils.getAuthorisation. Every method checks that token first and
 * throws IllegalStateException at once when it is empty, before any request is sent. fetchUser
 * checks the response and stores a correct one in the OAuthDataHolder before telling its listener.
 * The two update methods build a JSON body with JsonApiGenerator and hand the caller's listener
 * straight to NetworkManager.updateMe, so checking the response is left to that caller.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

/**
 * Contains user operations(create, update,...).
 */
internal class UserController
/**
 * Default constructor.
 *
 * @param token The token to be used as authorization header.
 */
(
        /**
         * The token to be used as authorization header.
         */
        private val token: String) {

    /** The class tag.  */
    private val TAG = "UserController"

    /**
     * Load data about user
     */
    fun fetchUser(userCreationListener: UserCreationListener, dataHolder: OAuthDataHolder) {
        Log.d(TAG, "ME, load data about user")

        if (!TextUtils.isEmpty(token)) {
            val authorisation = OAuthApiUtils.getAuthorisation(token)

            NetworkManager.fetchMe(authorisation, object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    Log.i(TAG, "response=" + response)

                    if (JsonParser.isResponseCorrect(response)) {
                        // Saving before the callback means the holder already has the new user
                        // data when onUserCreationSuccess runs.
                        dataHolder.saveUserData(response.toString())
                        userCreationListener.onUserCreationSuccess(response)
                    } else {
                        // A null error marks a reply that failed the check, unlike the network
                        // failure below, which passes its VolleyError.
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

    /**
     * Update user consent
     *
     * @param consentDate the consent time
     * @param networkResultListener NetworkResultListener
     */
    fun updateUserConsent(consentDate: Long, networkResultListener: NetworkResultListener) {
        Log.d(TAG, "update current user")

        if (!TextUtils.isEmpty(token)) {
            val authorisation = OAuthApiUtils.getAuthorisation(token)
            // The raw Long is formatted before it goes into the body, so the request carries the
            // formatted value, not the number as given.
            val formattedConsentDate = OAuthApiUtils.getConsentDate(consentDate)
            val updateUserConsentJson = JsonApiGenerator.generateUpdateUserJson(formattedConsentDate)
            // No response check happens here; success and error both reach networkResultListener
            // as NetworkManager delivers them.
            NetworkManager.updateMe(authorisation, updateUserConsentJson, networkResultListener)
        } else {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
    }

    /**
     * Confirm user email
     *
     * @param listener NetworkResultListener
     */
    fun confirmUserEmail(listener: NetworkResultListener) {
        Log.d(TAG, "askForConfirmUserEmail")

        if (!TextUtils.isEmpty(token)) {
            val authorisation = OAuthApiUtils.getAuthorisation(token)
            // The body takes no arguments, so the token is the only per-user input this request
            // carries.
            val askForConfirmEmailJson = JsonApiGenerator.getConfirmEmailJson()
            NetworkManager.updateMe(authorisation, askForConfirmEmailJson, listener)
        } else {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }
    }

}
