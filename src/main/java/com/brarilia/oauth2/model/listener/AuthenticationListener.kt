package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

/**
 * Result of a login.
 */
interface AuthenticationListener {
    fun onAuthSuccess()
    fun onAuthError(error: VolleyError)
}
