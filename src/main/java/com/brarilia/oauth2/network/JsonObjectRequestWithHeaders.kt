/*
 * Sends a Volley JSON request with the shared OAuth headers and returns the parsed body with the
 * HTTP status code added. getHeaders builds the headers from authorization and
 * NetworkManager.oeBaseUrl through OAuthApiUtils.getCommonHeader and logs them; endpoint is used
 * only in that log, while the request itself goes to url. parseNetworkResponse decodes the body
 * and adds statusCode when it is missing. Volley then hands the result to networkResultListener,
 * or a ParseError to errorListener.
 */
package com.brarilia.oauth2.network

import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException

import org.json.JSONException
import org.json.JSONObject

/**
 * JsonObjectRequest that sends the common OAuth headers and adds the HTTP status code to the parsed response
 */
class JsonObjectRequestWithHeaders(
        private val endpoint: String,
        private val authorization: String,
        private val jsonBody: JSONObject?,
        private val method: Int,
        private val networkResultListener: Response.Listener<JSONObject>,
        private val errorListener: Response.ErrorListener,
        url: String
) : JsonObjectRequest(method, url, jsonBody, networkResultListener, errorListener) {

    /**
     * Volley calls this when it sends the request; only the header names are logged, not their
     * values.
     */
    override fun getHeaders(): MutableMap<String, String> {
        Log.d(NetworkManager.TAG, "Url ${NetworkManager.oeBaseUrl}$endpoint")
        val header = OAuthApiUtils.getCommonHeader(authorization, NetworkManager.oeBaseUrl)
        Log.d(NetworkManager.TAG, "Header ${header.keys}")
        Log.d(NetworkManager.TAG, "Body ${jsonBody}")
        return header
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        try {
            // Decodes with the charset from the Content-Type header, falling back to
            // PROTOCOL_CHARSET when none is given.
            val json = String(
                    response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET))
            )
            // An empty body, as in a 204 reply, becomes an empty object and reaches the listener
            // as {"statusCode":204}.
            val result = if (json.isNotEmpty()) JSONObject(json) else JSONObject()
            // insert header status code to client to evaluate the http response status
            if (!result.has("statusCode")) {
                // A body that already has statusCode keeps its own value.
                result.put("statusCode", response.statusCode)
            }
            return Response.success(
                    JSONObject(result.toString()),
                    HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            // Each caught failure is wrapped in ParseError, which Volley delivers to errorListener
            // instead of networkResultListener.
            return Response.error(ParseError(e))
        } catch (je: JsonSyntaxException) {
            return Response.error(ParseError(je))
        } catch (je: JSONException) {
            return Response.error(ParseError(je))
        } catch (je: IllegalCharsetNameException) {
            return Response.error(ParseError(je))
        }
    }
}
