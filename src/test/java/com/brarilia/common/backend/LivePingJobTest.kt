/*
 * Checks that LivePingJob schedules periodic work every 26 hours and that running it once reports
 * the app instance's status as online through the Connect API. A BackendServer with the Connect
 * API is started once per class, and Backend is pointed at it before any app code runs. The call
 * helper turns the callback-style ConnectClient calls into blocking ones by idling the main looper
 * until a future completes.
 */
package com.brarilia.common.backend

import com.brarilia.common.CommonTestSupport
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.stubs.server.BackendServer
import com.brarilia.stubs.server.ConnectApi
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class LivePingJobTest {
    companion object {
        /**
         * Shared by every test in the class and stopped in stopServer.
         */
        private val server = BackendServer()

        /** Before the Application starts, so that the app's Connect client is set to the stand-in. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            ConnectApi.register(server)
            val base = server.start()
            // Every backend base URL is built from the one server root. The last argument passes
            // an empty array.
            Backend.selectServer(base + "android/v2/", base, base + "v2/", base + "connect/", arrayOf())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = CommonTestSupport.prepareWork(context)

    @After
    fun tearDown() = CommonTestSupport.endWork(context)

    /**
     * start receives a callback that completes the future. The loop keeps idling the main looper
     * because the response can be delivered there, and a plain wait would block that delivery.
     */
    private fun <T> call(start: ((ConnectResponse<T>) -> Unit) -> Unit): T {
        val result = CompletableFuture<ConnectResponse<T>>()
        start { result.complete(it) }
        while (!result.isDone) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // Any response other than Success fails here with a ClassCastException, which fails the
        // test.
        return (result.get() as ConnectResponse.Success<T>).result
    }

    /**
     * Yields the value member of the instance's status. It is null before any ping has set a
     * status.
     */
    private fun pingStatus(id: String) = call { ConnectClient.getAppInstance(id, it) }.data?.attributes?.status?.get("value")

    @Test
    fun scheduledJobPingsThroughConnect() {
        // Registers a new anonymous app instance and keeps its id for the status reads.
        val instance = call { ConnectClient.registerAnonymously(it) }.appInstance.data?.id!!
        assertNull(pingStatus(instance))

        assertTrue(LivePingJob.scheduleJob(context))
        assertEquals(Duration.ofHours(26).toMillis(), CommonTestSupport.workSpec(context, "firebase-jobdispatcher/live_ping_tag").intervalDuration)
        val run = CommonTestSupport.runNow(context, "firebase-jobdispatcher/live_ping_tag")
        // A finished run is not enough. The test also waits until the server reports a status.
        CommonTestSupport.await { run.isDone && pingStatus(instance) != null }

        assertEquals("online", pingStatus(instance)?.asString)
    }
}
