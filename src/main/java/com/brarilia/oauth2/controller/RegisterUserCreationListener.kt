package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.UserCreationListener
import org.json.JSONObject

/**
 * Receives the user fetch of the login that follows a sign-up. The caller already heard of the
 * creation, so only a failure is passed on.
 */
internal class RegisterUserCreationListener(private val registerController: RegisterController) : UserCreationListener {

    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
        Log.d("RegisterUserCreation", "user fetched after sign-up")
    }

    override fun onUserCreationError(error: VolleyError?) {
        registerController.userCreationListener.onUserCreationError(error)
    }
}
