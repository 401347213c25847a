/*
 * Checks token upkeep around OAuthController.fetchUser and migration: an access token forced past
 * its expiry is refreshed before the call, a refresh token issued more than sixty days ago ends
 * the session on the device, a refresh after logout fails with 401, and migration with a new
 * hardware id updates the stored one. An Events object registered on the default EventBus around
 * each test collects the expiry and refresh events, so a test can assert that exactly one was
 * posted.
 */
package com.brarilia.oauth2

import com.brarilia.common.backend.ActivePingWorker
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.utils.OAuthApiUtils
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OAuthSessionTest : OAuthTestSupport() {

    /** What the EventBus carried. */
    class Events {
        /**
         * EventBus finds both onEvent overloads by name and parameter type; each appends in
         * arrival order.
         */
        val posted = mutableListOf<Any>()
        fun onEvent(event: OAuthRefreshTokenExpiredEvent) = posted.add(event)
        fun onEvent(event: ActivePingWorker.TokenRefreshedEvent) = posted.add(event)
    }

    private val events = Events()

    @Before
    fun listen() = EventBus.getDefault().register(events)

    @After
    fun stopListening() = EventBus.getDefault().unregister(events)

    @Test
    fun anExpiredAccessTokenIsRefreshedBeforeTheCall() {
        initSession()
        val oldToken = store.anonymousAccessToken
        // An expiry of 0 lies in the past, so the access token counts as due.
        store.saveExpirationDate(0)

        assertEquals("ok", await { OAuthController(store).fetchUser(it) })

        assertNotEquals(oldToken, store.anonymousAccessToken)
        assertTrue(events.posted.single() is ActivePingWorker.TokenRefreshedEvent)
    }

    @Test
    fun aRefreshTokenOlderThanSixtyDaysEndsTheSessionLocally() {
        initSession()
        // The issue time is in seconds since the epoch and 61 days back, one day past the limit in
        // the test name.
        val cat = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(61))
        // The token has three dot-separated segments, the base64 claims JSON in the middle and an
        // empty last one.
        store.saveRefreshToken("e30=." + Base64.getEncoder().encodeToString("{\"cat\":$cat}".toByteArray()) + ".")
        val outcome = Outcome()

        OAuthController(store).fetchUser(outcome)

        assertTrue(events.posted.single() is OAuthRefreshTokenExpiredEvent)
        // The listener is expected never to be called; only the event reports that the session
        // ended.
        assertFalse(outcome.isDone)
    }

    @Test
    fun afterLogoutARefreshIsRefusedAndBroadcastAsExpired() {
        initSession()
        assertEquals("ok", await { OAuthApiUtils.logout(store.anonymousAccessToken, store.refreshToken, store, it) })
        store.saveExpirationDate(0)

        val global = Outcome()
        // The refresh failure goes to the second constructor argument, which is awaited instead of
        // fetchUser's own listener.
        OAuthController(store, global).fetchUser(Outcome())
        idleUntil { global.isDone }

        assertEquals("error 401 invalidated_token", global.get())
        // Passed on by hand, a 401 invalidated_token is expected to count as an expired refresh
        // token.
        OAuthApiUtils.broadcastIfRefreshTokenExpired(global.error!!)
        assertTrue(events.posted.single() is OAuthRefreshTokenExpiredEvent)
    }

    @Test
    fun migrationMovesTheDeviceToANewHardwareId() {
        initSession()
        // Forty characters, the length the set-up test expects of a hardware id.
        val newHardwareId = "f".repeat(40)
        assertEquals("ok", await { OAuthController(store).oAuthMigration(store.refreshToken, false, null, it) })

        assertEquals("ok", await { OAuthController(store).oAuthMigration(store.refreshToken, false, newHardwareId, it) })

        assertEquals(newHardwareId, store.hardwareId)
    }
}
