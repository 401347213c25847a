/*
 * Sets up one OauthManager session per test. It starts a BackendServer and points Backend at it.
 * It then clears the OauthManager singleton through reflection so getInstance builds a fresh one,
 * and stores the client secret and partner id. The same object is the OauthListener handed to
 * every flow, queueing each success or error as an array.
 */
package com.brarilia.common.unifiedapi;

import android.content.Context;
import android.util.Base64;

import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.backend.Backend;
import com.brarilia.stubs.server.BackendServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The stand-in server, a fresh OauthManager on it, and the answers its listener heard. */
final class UnifiedApiTestSupport implements OauthListener {
    final BackendServer server = BackendServer.standIn();
    final OauthManager manager;
    private final List<Object[]> answers = new ArrayList<>();

    UnifiedApiTestSupport(Context context) throws Exception {
        String base = server.start();
        Backend.selectServer(base + "android/v2/", base, base + "v2/", new String[0]);
        // INSTANCE is not public, so reflection sets it to null; without this, getInstance would
        // return the manager built in an earlier test.
        Field instance = OauthManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // The secret is stored Base64-encoded with NO_WRAP, so no line break ends up in the stored
        // value.
        GeneralPrefs.setOauthSecret(context, Base64.encodeToString("vpn-app:s3cret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        GeneralPrefs.setPartnerId(context, "brarilia");
        manager = OauthManager.getInstance(context);
    }

    @Override
    public void onAuthSuccess(Models.User user) {
        answers.add(new Object[]{user});
    }

    @Override
    public void onAuthError(String errorCode, String message) {
        answers.add(new Object[]{errorCode, message});
    }

    /** The one answer of the flow started last: a User, or {code, message}. */
    Object[] answer() throws Exception {
        CommonTestSupport.await(() -> !answers.isEmpty());
        // A second queued answer means a flow reported twice or an earlier answer was never
        // drained.
        assertEquals(1, answers.size());
        return answers.remove(0);
    }

    Models.User user() throws Exception {
        Object[] answer = answer();
        // If the flow ended in an error pair instead of a user, the assertion message shows that
        // pair's contents.
        assertEquals(java.util.Arrays.toString(answer), 1, answer.length);
        return (Models.User) answer[0];
    }
}
