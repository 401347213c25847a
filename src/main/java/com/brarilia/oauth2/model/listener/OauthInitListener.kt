package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

/**
 * Result of the OAuth set-up: success, or an error with the step it failed in.
 */
interface OauthInitListener {
    fun onInitSuccess()
    fun onInitError(error: VolleyError?)
    fun onInitError(error: VolleyError, type: String)
}
