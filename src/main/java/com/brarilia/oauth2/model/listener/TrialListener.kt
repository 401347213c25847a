package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError
import org.json.JSONObject

/**
 * Result of a trial activation.
 */
interface TrialListener {
    fun onTrialSuccess(response: JSONObject)
    fun onTrialError(error: VolleyError?)
}
