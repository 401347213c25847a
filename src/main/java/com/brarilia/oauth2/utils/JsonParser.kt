package com.brarilia.oauth2.utils

import android.util.Log
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import org.json.JSONException
import org.json.JSONObject

/**
 * Use when response in JSON
 */
object JsonParser {

    private const val TAG = "OAuthJsonParser"

    /**
     * Parse JSON into provided dataHolder
     *
     * @param json        - oj response
     * @param dataHolder OAuth parameters holder
     */
    //    JSON INPUT:
    //    {
    //        "access_token": "<access_token>",
//        "expires_in": 0,
//        "token_type": "bearer"
//    }
    fun parseAnonymToken(json: JSONObject, dataHolder: OAuthDataHolder) {
        Log.d(TAG, "parseAnonymToken")
        val accessToken = json.optString("access_token")
        val refreshToken = json.optString("refresh_token")
        // optLong gives 0 when "expires_in" is missing or not numeric, and optString gives "", so
        // absent fields are saved as 0 or "".
        val expiresIn = json.optLong("expires_in")

        dataHolder.savePermanentAnonymousAccessToken(accessToken)
        dataHolder.saveRefreshToken(refreshToken)
        dataHolder.saveExpirationDate(expiresIn)
        // Clears the registered-user token so that only the anonymous one is held; parseToken does
        // the reverse.
        dataHolder.savePermanentAccessToken("")
    }


    /**
     * Parse JSON into provided dataHolder
     *
     * @param json        - oj response
     * @param dataHolder OAuth parameters holder
     */
    //    JSON INPUT:
    //    {
    //        "access_token": "<access_token>",
//        "refresh_token": "<refresh_token>",
//        "expires_in": 1296000,
//        "token_type": "bearer"
//    }
    fun parseToken(json: JSONObject, dataHolder: OAuthDataHolder) {
        Log.d(TAG, "parseToken")
        val accessToken = json.optString("access_token")
        val refreshToken = json.optString("refresh_token")
        val expiresIn = json.optLong("expires_in")

        dataHolder.savePermanentAccessToken(accessToken)
        dataHolder.saveRefreshToken(refreshToken)
        dataHolder.saveExpirationDate(expiresIn)
        // Clears the anonymous token so that it cannot linger beside the user token.
        dataHolder.savePermanentAnonymousAccessToken("")
    }


    /**
     * Checks that "data" (an object, or the first element of an array) has "type" and "id".
     */
    fun isResponseCorrect(response: JSONObject): Boolean {
        var jsonDataObject: JSONObject
        if (response.has("data")) {
            try {
                jsonDataObject = response.getJSONObject("data")
            } catch (e: JSONException) {
                // When "data" is not an object it is read as an array; anything else, an empty array
                // or an element 0 that is no object is rejected, otherwise only element 0 is checked.
                val jsonDataArray = response.optJSONArray("data") ?: return false
                if (jsonDataArray.length() > 0) {
                    jsonDataObject = jsonDataArray.optJSONObject(0) ?: return false
                } else {
                    return false
                }
            }

            return jsonDataObject.has("type") && jsonDataObject.has("id")
        }
        return false

    }

    fun parseTrustedToken(response: JSONObject): String {
        // Returns "" when the key is absent.
        return response.optString("trusted_token_key")
    }

}
