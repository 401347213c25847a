/*
 * Keeps the account client's session in a private preferences file named by PREFS, with one string
 * or long per key. Saves write raw values, including whole JSON answers from the backend. The id
 * getters parse those stored documents on each call through data(), so they give "" until the
 * matching save has run. Reads on a missing key give "" for strings and 0 for longs; getFcmToken
 * alone gives null.
 */
package com.brarilia.vpn.util.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.vpn.BrariliaVPNApplication
import org.json.JSONObject

/**
 * The app's session with the account backend, kept in its own preferences: tokens, their lifetime,
 * and the user, device and app instance documents the backend answered with.
 */
object SessionStore : OAuthDataHolder {

    /**
     * The preferences file name; every key below lives in this one file.
     */
    private const val PREFS = "oauth_session"
    private const val PERMANENT_ACCESS_TOKEN = "permanent_access_token"
    private const val ANONYMOUS_ACCESS_TOKEN = "anonymous_access_token"
    private const val REFRESH_TOKEN = "refresh_token"
    private const val EXPIRES_IN = "expires_in"
    private const val SAVED_DATE = "saved_date"
    private const val DEVICE = "device"
    private const val USER = "user"
    private const val APP_INSTANCE = "app_instance"
    private const val FCM_TOKEN = "fcm_token"

    /**
     * Fetched from the application context on each access rather than held in a field.
     */
    private val prefs: SharedPreferences
        get() = BrariliaVPNApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key reads as "", so callers test isEmpty() rather than null.
     */
    private fun get(key: String): String = prefs.getString(key, "") ?: ""

    /**
     * apply() writes to disk in the background; a read right after already sees the new value in
     * memory.
     */
    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    override fun getPermanentAccessToken(): String = get(PERMANENT_ACCESS_TOKEN)

    override fun savePermanentAccessToken(token: String) = put(PERMANENT_ACCESS_TOKEN, token)

    override fun getAnonymousAccessToken(): String = get(ANONYMOUS_ACCESS_TOKEN)

    override fun savePermanentAnonymousAccessToken(token: String) = put(ANONYMOUS_ACCESS_TOKEN, token)

    override fun getRefreshToken(): String = get(REFRESH_TOKEN)

    override fun saveRefreshToken(token: String) = put(REFRESH_TOKEN, token)

    /**
     * Gives back exactly the number passed to saveExpirationDate, or 0 before any save.
     */
    override fun getExpirationDate(): Long = prefs.getLong(EXPIRES_IN, 0)

    override fun saveExpirationDate(expireIn: Long) {
        // SAVED_DATE comes from elapsedRealtime(), which counts from device boot, so it compares
        // only with other elapsedRealtime() readings. Both values go in one edit and land
        // together.
        prefs.edit().putLong(EXPIRES_IN, expireIn).putLong(SAVED_DATE, SystemClock.elapsedRealtime()).apply()
    }

    override fun getSavedDate(): Long = prefs.getLong(SAVED_DATE, 0)

    override fun saveDeviceData(deviceData: String) = put(DEVICE, deviceData)

    /**
     * Reads data.attributes.hardware_id; any missing level gives "".
     */
    override fun getHardwareId(): String = data(DEVICE)?.optJSONObject("attributes")?.optString("hardware_id").orEmpty()

    override fun getOEdeviceId(): String = data(DEVICE)?.optString("id").orEmpty()

    override fun saveAppInstance(appInstance: String) = put(APP_INSTANCE, appInstance)

    override fun getAppInstance(): String = get(APP_INSTANCE)

    override fun getAppInstanceId(): String = data(APP_INSTANCE)?.optString("id").orEmpty()

    /**
     * Null rather than "" when no token was stored.
     */
    override fun getFcmToken(): String? = prefs.getString(FCM_TOKEN, null)

    override fun saveUserData(userData: String) = put(USER, userData)

    override fun getOEuserId(): String = data(USER)?.optString("id").orEmpty()

    /** The user document the backend last answered with, "" before there is one. */
    fun getUserData(): String = get(USER)

    /** The backend's id of the signed-in (or anonymous) user. */
    fun getGuid(): String = getOEuserId()

    /** The "data" resource of a stored document; a list answer gives its first entry. */
    private fun data(key: String): JSONObject? {
        // Nothing stored yet gives null, so every id getter ends in "".
        val json = get(key)
        if (json.isEmpty()) return null
        // A stored value that is not valid JSON makes the JSONObject constructor throw
        // JSONException.
        val document = JSONObject(json)
        // For {"data":{"id":"u1"}} the object is returned; for {"data":[{"id":"u1"},{"id":"u2"}]}
        // only the u1 entry is.
        return document.optJSONObject("data") ?: document.optJSONArray("data")?.optJSONObject(0)
    }
}
