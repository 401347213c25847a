/*
 * Checks the client's helpers without network: a hardware id of 40 lowercase hex digits that
 * repeats across calls, device facts from Robolectric's default configuration, a refresh token
 * read from URL-safe base64, an OTP error response, timestamps that stay ASCII in any locale, and
 * responses whose data is no resource object.
 */
package com.brarilia.oauth2

import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.brarilia.oauth2.utils.DeviceInfo
import com.brarilia.connect.ConnectClient
import com.brarilia.oauth2.utils.HardwareId
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OAuthUtilsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun hardwareIdIsAStableSha1() {
        val id = HardwareId.get(context)!!

        assertTrue(id.matches(Regex("[0-9a-f]{40}")))
        assertEquals(id, HardwareId.get(context))
    }

    @Test
    fun deviceFactsComeFromTheConfiguration() {
        assertEquals("US", DeviceInfo.getCountry(context))
        assertEquals("en", DeviceInfo.getLanguage(context))
        assertEquals(3762, DeviceInfo.getVersionCode(context))
        assertEquals(false, DeviceInfo.isTablet(context))
    }

    @Test
    fun aRefreshTokenInTheUrlSafeAlphabetIsRead() {
        val base64 = java.util.Base64.getUrlEncoder().withoutPadding()
        // The non-ASCII character and the unpadded URL-safe encoding make a token that must still
        // parse; cat is now, in seconds, so it is not expired.
        val body = """{"name":"Zoë","cat":${System.currentTimeMillis() / 1000}}"""
        val token = base64.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + base64.encodeToString(body.toByteArray()) + "."

        assertFalse(OAuthApiUtils.hasRefreshTokenExpiredLocally(token))
    }

    @Test
    fun anOtpAnswerGivesThePhoneAndTheErrorCode() {
        val body = """{"errors":[{"status":"401","code":"otp_required"}]}""".toByteArray()
        val headers = listOf(Header("X-Brarilia-Otp", "required"), Header("X-Brarilia-Phone", "+49 ***12"))
        // Status 401, the body bytes and the two headers, as a NetworkResponse after an HTTP reply
        // would carry them.
        val error = VolleyError(NetworkResponse(401, body, false, 0, headers))

        assertEquals("+49 ***12", OAuthApiUtils.parseOptNumber(error))
        // parseError's list holds the body text, the status as a string and then the error code.
        assertEquals(listOf(String(body), "401", "otp_required"), OAuthApiUtils.parseError(error))
    }

    @Test
    fun timestampsForTheBackendKeepAsciiDigitsInAPersianLocale() {
        val locale = Locale.getDefault()
        // The Persian locale formats digits in its own script by default, so these ASCII strings
        // show the formatting ignores the default locale; finally restores the locale for later
        // tests.
        Locale.setDefault(Locale("fa", "IR"))
        try {
            // Timestamp 0 is the epoch, so both formats give its start, one with a +0000 offset
            // and one with Z.
            assertEquals("1970-01-01T00:00:00+0000", OAuthApiUtils.getConsentDate(0))
            assertEquals("1970-01-01T00:00:00Z", ConnectClient.convertTimestampToUTCFormatString(0))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun aResponseWhoseDataIsNoResourceIsNotCorrect() {
        assertFalse(JsonParser.isResponseCorrect(JSONObject("""{"data":null}""")))
        assertFalse(JsonParser.isResponseCorrect(JSONObject("""{"data":["users"]}""")))
    }
}
