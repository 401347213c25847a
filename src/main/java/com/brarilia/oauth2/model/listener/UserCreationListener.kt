package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError
import org.json.JSONObject

/**
 * Result of creating or fetching the user.
 */
interface UserCreationListener {
    fun onUserCreationSuccess(userDataResponse: JSONObject? = null)
    fun onUserCreationError(error: VolleyError?)
}
