/*
 * Checks what initSession leaves behind: which tokens and ids are in the session store, a device
 * stored as a phone, English as the fallback for an unsupported device language, and a failure in
 * the refresh step when a registered install brings an old token the server does not know.
 */
package com.brarilia.oauth2

import com.brarilia.oauth2.utils.OAuthApiUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class OAuthSetupTest : OAuthTestSupport() {

    private fun storedUser() = attributes(context.getSharedPreferences("oauth_session", 0).getString("user", "")!!)

    @Test
    fun setUpCreatesAnAnonymousUserDeviceAndAppInstance() {
        assertEquals("ok", initSession())

        assertTrue(store.anonymousAccessToken.isNotEmpty())
        assertTrue(store.permanentAccessToken.isEmpty())
        assertFalse(OAuthApiUtils.hasRefreshTokenExpiredLocally(store.refreshToken))
        assertEquals(40, store.hardwareId.length)
        assertTrue(store.oEuserId.isNotEmpty() && store.oEdeviceId.isNotEmpty() && store.appInstanceId.isNotEmpty())
        assertEquals("phone", attributes(context.getSharedPreferences("oauth_session", 0).getString("device", "")!!).getString("device_type"))
    }

    @Test
    @Config(qualifiers = "ja")
    fun anUnsupportedLanguageIsRetriedInEnglish() {
        assertEquals("ok", initSession())

        assertEquals("en", storedUser().getString("language"))
    }

    @Test
    fun anOldAccountTokenTheServerDoesNotKnowFailsInTheRefreshStep() {
        assertEquals("error 401 migrate_old_account_token_refresh", initSession(isRegistered = true, oldAccessToken = "old-token"))
    }
}
