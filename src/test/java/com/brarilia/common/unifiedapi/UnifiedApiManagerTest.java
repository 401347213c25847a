/*
 * Calls UnifiedApiManager's JSON:API resource methods directly against the local BackendServer.
 * setUp first runs an anonymous OauthManager flow through UnifiedApiTestSupport to obtain a
 * permanent token and builds the Bearer header from it. It then creates a separate manager with
 * its own Volley queue. Success and error listeners both append to one list, which answer() polls
 * and drains in order.
 */
package com.brarilia.common.unifiedapi;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.backend.Backend;
import com.gustavofao.jsonapi.Models.JSONApiObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnifiedApiManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This list is shared by success and error listeners, so an entry may be a JSONApiObject, a
     * bare model or a VolleyError; each test casts to what it expects.
     */
    private final List<Object> answers = new ArrayList<>();
    private UnifiedApiTestSupport api;
    private UnifiedApiManager manager;
    private String authorization;

    @Before
    public void setUp() throws Exception {
        api = new UnifiedApiTestSupport(context);
        api.manager.anonymousOauth(api, false);
        // Waits until the anonymous flow reports a user, so the permanent token is set before it
        // is read into the header.
        api.user();
        authorization = "Bearer " + api.manager.getPermanentToken();
        manager = new UnifiedApiManager(context, Backend.REST_BACKEND_URL, Volley.newRequestQueue(context));
    }

    @After
    public void tearDown() {
        api.server.stop();
    }

    /**
     * Blocks until some listener has answered, then removes the oldest entry, keeping calls and
     * answers paired in order.
     */
    private Object answer() throws Exception {
        CommonTestSupport.await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void resourcesAreSentAndReadBack() throws Exception {
        manager.createDevice(authorization, answers::add, answers::add);
        JSONApiObject device = (JSONApiObject) answer();
        assertTrue(device.getData().get(0) instanceof Models.Device);

        manager.createUserWithCredentials(authorization, "uma@example.org", "secret1", answers::add, answers::add);
        Models.User created = (Models.User) ((JSONApiObject) answer()).getData().get(0);
        assertEquals("uma@example.org", created.getEmail());

        manager.getUserWithCredentials(authorization, answers::add, answers::add);
        // getUserWithCredentials answers with a bare User rather than a JSONApiObject wrapper.
        assertEquals(created.getId(), ((Models.User) answer()).getId());
    }

    @Test
    public void aRefusedResourceReachesTheErrorListener() throws Exception {
        manager.createUserWithCredentials(authorization, "not-an-address", "secret1", answers::add, answers::add);

        // The invalid email is expected to be refused with HTTP 400, delivered to the error
        // listener as a VolleyError carrying the network response.
        assertEquals(400, ((VolleyError) answer()).networkResponse.statusCode);
    }
}
