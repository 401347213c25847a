/*
 * Checks that both schedulers of the active ping, ActivePingWorker and ActivePingJob, register
 * periodic unique work with the expected interval and that running that work once marks the
 * session's app instance as seen on the server. OAuthTestSupport provides the server, token store,
 * context and anonymous sessions. CommonTestSupport prepares and ends the work system around each
 * test. Each test confirms that the interval is right, runs the work at once and polls the
 * server's app-instance list until last_seen appears.
 */
package com.brarilia.common.backend

import com.brarilia.common.CommonTestSupport
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActivePingTest : OAuthTestSupport() {

    @Before
    fun prepareWork() = CommonTestSupport.prepareWork(context)

    @After
    fun endWork() = CommonTestSupport.endWork(context)

    /** Whether the session's app instance on the stand-in server has been seen by a ping. */
    private fun instanceSeen(): Boolean {
        // Reads the app-instance list with the anonymous token's Authorization header and looks
        // only at the first instance.
        val connection = URL(server.baseUrl() + "v2/app-instances").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", OAuthApiUtils.getAuthorisation(store.anonymousAccessToken))
        val instance = JSONObject(connection.inputStream.reader().readText()).getJSONArray("data").getJSONObject(0)
        // The instance counts as seen once its attributes contain last_seen, whatever its value.
        return instance.getJSONObject("attributes").has("last_seen")
    }

    /** Checks the unique work repeats every [interval], then runs it once. */
    private fun runScheduledWork(name: String, interval: Duration) {
        assertEquals(interval.toMillis(), CommonTestSupport.workSpec(context, name).intervalDuration)
        val run = CommonTestSupport.runNow(context, name)
        // Waits both for the run to complete and for the server to show last_seen. A run can be
        // done before the server change is visible to this read.
        idleUntil { run.isDone && instanceSeen() }
    }

    @Test
    fun workerPingsTheAppInstance() {
        newAnonymousSession()
        assertFalse(instanceSeen())

        assertTrue(ActivePingWorker.scheduleWorker(context, store))
        // The worker repeats every 26 minutes under the name active_ping_tag.
        runScheduledWork("active_ping_tag", Duration.ofMinutes(26))

        assertTrue(instanceSeen())
    }

    @Test
    fun jobPingsTheAppInstance() {
        newAnonymousSession()

        assertTrue(ActivePingJob.scheduleJob(context, store))
        // The job repeats every 26 hours, and its unique name carries the firebase-jobdispatcher/
        // prefix.
        runScheduledWork("firebase-jobdispatcher/active_ping_tag", Duration.ofHours(26))

        assertTrue(instanceSeen())
    }
}
