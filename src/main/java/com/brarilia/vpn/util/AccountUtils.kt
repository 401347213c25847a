package com.brarilia.vpn.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.volley.VolleyError
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.UserProfile
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.vpn.util.auth.SessionStore
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The user's account as the session store holds it.
 */
object AccountUtils {

    const val SETUP_ACCOUNT_ACTIVITY = "com.brarilia.vpn.ui.authentication.SetupAccountActivity"
    const val ACTION_SIGN_IN = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_IN"

    private fun profile(): UserProfile? = try {
        SessionStore.getUserData().takeIf { it.isNotEmpty() }?.let { UserProfile(it) }
    } catch (e: JSONException) {
        null
    }

    /** Signed in with an account of their own, not only anonymously. */
    @JvmStatic
    fun isSignedIn(context: Context): Boolean = SessionStore.getPermanentAccessToken().isNotEmpty()

    @JvmStatic
    fun getEmail(context: Context): String = profile()?.email.orEmpty()

    /** The backend has the date the user confirmed their email. */
    @JvmStatic
    fun isEmailConfirmed(context: Context): Boolean = profile()?.gdprConfirmDate.orEmpty().isNotEmpty()

    /** A complete account has an email and has confirmed it. */
    @JvmStatic
    fun isAccountComplete(context: Context): Boolean = getEmail(context).isNotEmpty() && isEmailConfirmed(context)

    @JvmStatic
    fun startLogin(activity: Activity) {
        activity.startActivity(Intent(ACTION_SIGN_IN).setClassName(activity, SETUP_ACCOUNT_ACTIVITY))
    }

    /** Fetches the user from the backend again; the session store keeps the answer. */
    @JvmStatic
    fun refresh() {
        if (SessionStore.getPermanentAccessToken().isEmpty() && SessionStore.getAnonymousAccessToken().isEmpty()) return
        OAuthController(SessionStore).fetchUser(object : UserCreationListener {
            override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
                Timber.d("user refreshed")
            }

            override fun onUserCreationError(error: VolleyError?) {
                Timber.w(error, "user not refreshed")
            }
        })
    }

    @JvmStatic
    fun refreshSession() = refresh()
}
