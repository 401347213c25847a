/*
 * Builds a Volley POST to the base URL plus endpoint that sends an OTP login body with OTP and
 * device-trust headers. getHeaders starts from the shared header map and adds the OTP header, the
 * trusted-device headers, or both, depending on which constructor values are set. When trust is
 * requested, parseNetworkResponse parses the JSON body itself so it can copy the X-Brarilia-Token
 * response header into it. Otherwise the stock JsonObjectRequest parsing is used.
 */
package com.brarilia.common.authentication.oauth2.network.login

import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.brarilia.oauth2.utils.OAuthApiUtils
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

/**
 * Volley Custom JsonObjectRequest for posting OTP authentication data
 */
class OtpAuthRequest(
    private val authorization: String,
    private val otp: String?,
    private val isDeviceTrusted: Boolean,
    private val trustedToken: String?,
    private val oeBaseUrl: String,
    endpoint: String,
    jsonObject: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener,
) : JsonObjectRequest(
    Method.POST,
    oeBaseUrl + endpoint,
    jsonObject,
    listener,
    errorListener
) {

    private val TAG = "OtpAuthRequest"
    private val BROWSER_VALUE = "mobile"
    private val OS_VALUE = "android"

    /**
     * Passing a param otp, will result in X-Brarilia-Otp header param
     */
    override fun getHeaders(): MutableMap<String, String> {
        val params: HashMap<String, String> =
            OAuthApiUtils.getCommonHeader(authorization, oeBaseUrl)

        // Empty strings count as absent, so an empty OTP sends no X-Brarilia-Otp. Example: otp
        // 123456, isDeviceTrusted false and trustedToken null give the common headers plus
        // X-Brarilia-Otp only.
        if (otp != null && otp.isNotEmpty()) {
            params["X-Brarilia-Otp"] = otp
            // only in case X-Brarilia-Otp, when user wants to trust the device
            if (isDeviceTrusted) {
                addTrustedHeaderParams(params)
            }
        }
        // A non-empty trusted token always brings the trusted-device headers, whatever
        // isDeviceTrusted is. If the OTP branch already added them, this call rewrites the same
        // three keys with the same values.
        if (trustedToken != null && trustedToken.isNotEmpty()) {
            params["X-Brarilia-Token"] = trustedToken
            addTrustedHeaderParams(params)
        }

        // Only header names are logged, not their values.
        Log.d(TAG, "Header ${params.keys}")
        return params
    }

    private fun addTrustedHeaderParams(params: HashMap<String, String>) {
        params["X-Brarilia-Browser"] = BROWSER_VALUE
        params["X-Brarilia-Browser-Trusted"] = "true"
        params["X-Brarilia-Os"] = OS_VALUE
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
        // The custom path runs only when trust was requested and the response has headers. A null
        // response goes to the parent.
        if (isDeviceTrusted && response != null && response.headers != null) {
            return try {
                val jsonString = String(
                    response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers))
                )
                val jsonObject = JSONObject(jsonString)
                // If the response has no X-Brarilia-Token header, put with a null value leaves
                // trusted_token_key out of the JSON entirely.
                response.headers?.let { headers ->
                    jsonObject.put(
                        "trusted_token_key",
                        headers["X-Brarilia-Token"]
                    )
                }
                // Cache metadata comes from the response headers, as in the parent's own parsing.
                Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response))
            } catch (e: JSONException) {
                Response.error(ParseError(e))
            }
        } else {
            return super.parseNetworkResponse(response)
        }
    }
}
