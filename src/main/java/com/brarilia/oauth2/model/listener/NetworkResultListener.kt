package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError
import org.json.JSONObject

/**
 * Result of one request to the account backend.
 */
interface NetworkResultListener {
    fun executeOnSuccess(response: JSONObject)
    fun executeOnError(error: VolleyError)
}
