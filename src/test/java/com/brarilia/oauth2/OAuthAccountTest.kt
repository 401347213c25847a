/*
 * Exercises OAuthController account calls using helpers from OAuthTestSupport: initSession,
 * register, the Outcome listener, idleUntil and await. Each test first creates a session and then
 * works through one area of the controller. The areas are profile and consent, the device, app
 * instances, the refused trial and purchase, and app and device events. Results are checked
 * through the listener's answer and through what the controller saved in the store or the
 * oauth_session preferences.
 */
package com.brarilia.oauth2

import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.TransactionDataHolder
import com.brarilia.oauth2.model.UserProfile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OAuthAccountTest : OAuthTestSupport() {

    /**
     * As a getter, each use builds a new controller over the shared store, so state carries
     * between calls only through that store.
     */
    private val controller get() = OAuthController(store)

    @Test
    fun userProfileConsentAndEmailConfirmation() {
        initSession()
        register("bo@example.com")
        val fetched = Outcome()
        controller.fetchUser(fetched)
        // fetchUser answers through the Outcome, so the looper is idled until it is done before
        // its response is read.
        idleUntil { fetched.isDone }

        val profile = UserProfile(fetched.response.toString())
        assertEquals("bo@example.com", profile.email)
        assertEquals("BO", profile.generatePictureText(profile.firstName, profile.lastName, profile.email))
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), profile.picture(context).copyOf(2))

        val consent = Outcome()
        controller.updateUserConsent(0L, consent)
        idleUntil { consent.isDone }
        // A consent time of 0 is expected to be stored as the epoch, with a zero UTC offset, in
        // gdpr_consent.
        assertEquals("1970-01-01T00:00:00+0000", consent.response!!.getJSONObject("data").getJSONObject("attributes").getString("gdpr_consent"))
        assertEquals("ok", await { controller.confirmUserEmail(it) })
    }

    @Test
    fun deviceFetchUpdateAndActivePing() {
        initSession()
        val deviceId = store.oEdeviceId

        assertEquals("ok", await { controller.fetchDevice(it) })
        assertEquals("ok", await { controller.updateDevice(deviceId, "14", "3.9.7", "262", it) })
        // updateDevice is expected to save the device JSON in the oauth_session preferences, with
        // its last string argument as the mcc attribute.
        assertEquals("262", attributes(context.getSharedPreferences("oauth_session", 0).getString("device", "")!!).getString("mcc"))
        assertEquals("ok", await { controller.makeActiveDeviceCall(deviceId, it) })
        // The active-device call is expected to add last_active to that saved device.
        assertTrue(attributes(context.getSharedPreferences("oauth_session", 0).getString("device", "")!!).has("last_active"))
    }

    @Test
    fun appInstanceUpdateFetchCreateAndDelete() {
        initSession()
        val id = store.appInstanceId

        assertEquals("ok", await { controller.updateAppInstanceFcmToken(id, "fcm-1", it) })
        // The FCM token is written into the stored app instance as reg_id.
        assertEquals("fcm-1", attributes(store.appInstance).getString("reg_id"))
        assertEquals("ok", await { controller.updateAppInstanceState(id, it) })
        assertEquals("ok", await { controller.fetchAppInstances("VPN", "VPN", store.oEdeviceId, it) })
        // The instance exists, so creating it again falls back to fetching it.
        assertEquals("ok", await {
            controller.appInstance("", store.oEdeviceId, "VPN", "VPN", store.oEuserId, listener = it, oauthInitListener = Outcome())
        })
        // The fallback must keep the instance id that initSession stored.
        assertEquals(id, store.appInstanceId)

        // deleteAppInstance takes no listener, so the test waits for the stored instance to become
        // empty instead.
        controller.deleteAppInstance()
        idleUntil { store.appInstance.isEmpty() }
        // Once the instance is gone, fetching the device's app instances is expected to report
        // error.
        assertEquals("error", await { controller.fetchAppInstances("VPN", "VPN", store.oEdeviceId, Outcome(), it) })
    }

    @Test
    fun trialAndPurchaseAreRefused() {
        initSession()
        register("cy@example.com")

        // await returns the listener's answer as text: either ok, or error followed by the status
        // and code.
        assertEquals("error 403 trial_refused", await { controller.activateTrial("license-1", it) })
        // The purchase data is given positionally for a monthly subscription, using this app's
        // package name.
        val purchase = TransactionDataHolder("GPA.1", "4.99", "EUR", 1, "subscription", 1, "months", "VPN",
                context.packageName, "vpn_monthly", "purchase-token")
        // The server is expected to reject the transaction with status 400 and code 21410.
        assertEquals("error 400 21410", await { controller.createTransaction(null, purchase, it) })
    }

    @Test
    fun appAndDeviceEventsAreSent() {
        initSession()

        assertEquals("ok", await { controller.createAppEvent("app_opened", "vpn", networkResultListener = it) })
        assertEquals("ok", await {
            // The device event carries the device and hardware ids from the store plus a free-form
            // string map.
            controller.createDeviceEvent("screen_locked", store.oEdeviceId, store.hardwareId, hashMapOf("via" to "test"), it)
        })
    }
}
