/*
 * Checks how AuthenticationCallback handles a login response. A successful login reaches the
 * listener and the event bus, stores the operation, device id, registration flags and user
 * profile, starts GCMRegisterService and downloads the profile picture. A refused or failed login
 * reports its code both ways. The test class is itself the AuthenticationListener and an EventBus
 * subscriber, and both paths append to one list, heard, in arrival order. SecureDB is recreated
 * around each test so that saved settings do not leak between tests.
 */
package com.brarilia.common.authentication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.authentication.models.LoginResponse;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;
import com.brarilia.common.authentication.models.UserProfile;
import com.brarilia.common.database.SecureDB;
import com.brarilia.common.database.Settings;
import com.brarilia.common.events.AuthFailEvent;
import com.brarilia.common.events.AuthSuccessEvent;
import com.brarilia.common.events.UserProfileUpdatedEvent;
import com.brarilia.common.gcm.GCMRegisterService;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthenticationCallbackTest implements AuthenticationListener {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects listener callbacks and bus events together. Its order shows which notification came
     * first.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // Removes any SecureDB left by an earlier test so that init starts from a fresh instance.
        SecureDB.deleteInstance();
        SecureDB.init(context, "salt", null);
        // EventBus in this library finds the onEvent methods below by name once the object is
        // registered.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        SecureDB.deleteInstance();
    }

    @Override
    public void onAuthSuccess(User user, Subscription subscription) {
        heard.add(user);
    }

    @Override
    public void onAuthError(int code, String message) {
        // Failures are recorded as "code message" strings, so listener and bus failures can be
        // compared as equal values.
        heard.add(code + " " + message);
    }

    public void onEvent(AuthSuccessEvent event) {
        heard.add(event);
    }

    public void onEvent(AuthFailEvent event) {
        heard.add(event.getCode() + " " + event.getMessage());
    }

    public void onEvent(UserProfileUpdatedEvent event) {
        heard.add(event);
    }

    @Test
    public void aLoginSavesTheAccountAndItsPicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Binding to port 0 on loopback lets the system pick a free port, which is then put into
        // the imageUrl below.
        HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pictures.createContext("/ana.png", exchange -> {
            // Serves a 4x4 red PNG so that the profile picture download has real image bytes to
            // decode.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        pictures.start();
        LoginResponse response = new Gson().fromJson("{\"success\":true,\"operation\":\"op-7\",\"deviceId\":\"dev-42\",\"user\":"
                + "{\"email\":\"ana@example.org\",\"firstName\":\"Ana\",\"lastName\":\"Lee\",\"imageUrl\":\"http://127.0.0.1:"
                + pictures.getAddress().getPort() + "/ana.png\"},\"subscription\":{\"enabled\":false}}", LoginResponse.class);

        new AuthenticationCallback(context, this).onResponse(response);
        // Waits for three entries: the listener's User, the AuthSuccessEvent and the
        // UserProfileUpdatedEvent. The last one arrives only after the picture work, so a fixed
        // wait would be unreliable.
        CommonTestSupport.await(() -> heard.size() == 3);
        // The server is stopped only after all three notifications, because the picture is fetched
        // from it before the last one arrives.
        pictures.stop(0);

        assertEquals("ana@example.org", ((User) heard.get(0)).getEmail());
        assertTrue(heard.get(1) instanceof AuthSuccessEvent);
        assertTrue(heard.get(2) instanceof UserProfileUpdatedEvent);
        assertEquals("op-7", GeneralPrefs.getOeServerOperation(context));
        assertEquals("dev-42", Settings.readDeviceId());
        // A successful login also starts GCMRegisterService.
        assertEquals(GCMRegisterService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(GeneralPrefs.isAnonymous(context));
        assertTrue(GeneralPrefs.isRegistered(context));
        assertEquals("Lee", UserProfile.load().getLastName());
        assertNotNull(UserProfile.load().getPicture());
    }

    @Test
    public void refusedAndFailedLoginsReportTheirCode() {
        AuthenticationCallback callback = new AuthenticationCallback(context, this);

        callback.onResponse(new Gson().fromJson("{\"success\":false,\"statusCode\":403,\"status\":\"denied\"}", LoginResponse.class));
        callback.onErrorResponse(new VolleyError(new NetworkResponse(503, "busy".getBytes(), false, 0, new ArrayList<>())));

        // Each failure reaches this class twice, through onAuthError and as an AuthFailEvent, so
        // each string appears twice. For the refused response the message is the status code in
        // brackets followed by the server's status text. For the Volley error the code is the HTTP
        // status and the message is the response body "busy".
        assertEquals(List.of("403 [403] denied", "403 [403] denied", "503 busy", "503 busy"), heard);
    }
}
