/*
 * Activates a trial by sending the stored authorisation header, the trial type (default "apps")
 * and the license id through NetworkManager.createTrial, then reports the outcome to the
 * TrialListener. A response that JsonParser accepts reaches onTrialSuccess with its JSON, while a
 * rejected body or a Volley error both go to onTrialError.
 */
package com.brarilia.oauth2.controller

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.TrialListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import org.json.JSONObject

/**
 * Handles trial call.
 */
internal class TrialController
(
        /**
         * @return The authorisation header value.
         */
        val authorisation: String,
        /**
         * @return The trial type.
         */
        val type : String = "apps",
        /**
         * @return The licenseId to be used.
         */
        val licenseId: String,
        /**
         * @return The TrialListener object.
         */
        val trialListener: TrialListener) {


    /**
     * Activate the Trial.
     */
    fun activate() {
        NetworkManager.createTrial(
                authorisation, type, licenseId,
                object : NetworkResultListener {

                    override fun executeOnSuccess(response: JSONObject) {
                        if (JsonParser.isResponseCorrect(response)) {
                            trialListener.onTrialSuccess(response)
                        } else {
                            // A null error here marks a reply that arrived but failed the check,
                            // unlike the transport failure below, which passes its VolleyError.
                            trialListener.onTrialError(null)
                        }
                    }

                    override fun executeOnError(error: VolleyError) {
                        trialListener.onTrialError(error)
                    }})
    }
}
