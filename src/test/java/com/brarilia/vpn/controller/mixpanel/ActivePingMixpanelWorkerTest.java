/*
 * Checks the heartbeat worker in two ways. First, app start-up must already have enqueued it as
 * unique work under JOB_TAG. Second, one direct doWork call must deliver a "Heartbeat" event to a
 * local stub server. The second test points HeartbeatTracker at the stub before building the
 * worker, so that order matters.
 */
package com.brarilia.vpn.controller.mixpanel;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.brarilia.stubs.server.BackendServer;
import com.brarilia.stubs.server.MixpanelApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import shared.core.vpn.data.tracking.HeartbeatTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivePingMixpanelWorkerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartEnqueuesTheHeartbeatAsUniqueDailyWork() throws Exception {
        // Relies on application start-up under Robolectric to have enqueued the work. get waits up
        // to ten seconds for WorkManager's answer.
        List<WorkInfo> work = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(ActivePingMixpanelWorker.JOB_TAG).get(10, TimeUnit.SECONDS);
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(work.get(0).getTags().contains(ActivePingMixpanelWorker.JOB_TAG));
    }

    @Test
    public void aRunSendsTheHeartbeatEvent() throws Exception {
        BackendServer server = new BackendServer();
        MixpanelApi mixpanel = MixpanelApi.register(server);
        String url = server.start();
        try {
            // The tracker is given the stub's URL without its last character. It must be set
            // before doWork runs so that the event reaches the stub.
            HeartbeatTracker.setServerUrl(url.substring(0, url.length() - 1));
            // Builds worker parameters by hand: empty input, no tags, run attempt 0, and an
            // executor that runs tasks on the calling thread. The remaining collaborators are null
            // because doWork is called directly rather than through WorkManager.
            WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                    new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);

            assertEquals(ListenableWorker.Result.success(), new ActivePingMixpanelWorker(context, params).doWork());

            // A success result does not mean the event has arrived, so the test waits up to 20
            // seconds for the stub to record it. Null means it never came.
            JSONObject heartbeat = mixpanel.awaitEvent("Heartbeat", 20_000);
            assertNotNull(heartbeat);
            assertEquals("active", heartbeat.getJSONObject("properties").getString("state"));
            assertEquals("vpn", heartbeat.getJSONObject("properties").getString("category"));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
