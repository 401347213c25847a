/*
 * Decodes the payload segment of a JWT into a JSONObject without checking its signature. The
 * header segment is decoded only so it can be logged together with the body.
 */
package com.brarilia.common.authentication.oauth2.utils

import android.util.Base64
import android.util.Log
import java.io.UnsupportedEncodingException
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

object JwtUtility {

    val TAG = "JwtUtility"

    @Throws(JSONException::class)
    fun decodeJwtBody(encodedJwt: String): JSONObject? {
        var jwt: JSONObject? = null

        // An empty token returns null. So does a token with no dot, because split then yields one
        // part and parts[1] throws. A body that isn't valid JSON throws JSONException to the
        // caller.
        if (encodedJwt.isNotEmpty()) {
            try {
                // For a.b.c the parts are a, b and c, and the third segment is never read.
                val parts: List<String> = encodedJwt.split(".")

                val header = parts[0]
                val body = parts[1]

                //decoding body first, header only for logging
                val decodedJson = decodeString(body)

                jwt = JSONObject(decodedJson)

                val decodedHeader = decodeString(header)

                Log.d(
                    TAG,
                    "decodeJwtBody Header: $decodedHeader\nBody: $decodedJson"
                )

            } catch (e: IndexOutOfBoundsException) {
                Log.e(TAG, "decodeJwtBody failed", e)
            }
        }
        return jwt
    }

    private fun decodeString(encodedString: String): String? {
        try {
            // JWT segments use the URL-safe alphabet; both alphabets are read. Input that isn't
            // valid Base64 is caught below and yields null.
            val bytes = Base64.decode(encodedString.replace('-', '+').replace('_', '/'), Base64.DEFAULT)
            return String(bytes, Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "decodeString failed - encodedString: " + encodedString, e)
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "decodeString failed - encodedString: " + encodedString, e)
        }
        return null
    }

}
