/*
 * Lets the Flutter screen tests run the app's VPN services and talk to the activity's engine as
 * the Dart program would. The constructor creates OpenVPNService and ExternalOpenVPNService and
 * registers their binders with the shadow application, so the app's bindService reaches these
 * instances. runStartedServices takes started intents off the shadow queue and runs their start
 * commands, and await alternates it with looper idling until a condition holds. call and listen
 * talk over the dart messenger, which the test must assign before using either.
 */
package com.brarilia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.brarilia.vpn.services.ForegroundService;
import de.blinkt.openvpn.api.ExternalOpenVPNService;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.core.OpenVPNService;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's part for the Flutter screen tests: binds and starts the app's services as Android would
 * (Robolectric records bindService/startService only), and plays the Dart program on the engine's
 * messenger.
 */
final class FlutterHost {
    final Application app;
    final ServiceController<OpenVPNService> engine;
    final ServiceController<ExternalOpenVPNService> api;
    /**
     * guard stays null until the app starts ForegroundService, and each later start replaces it;
     * engine and api live until destroy.
     */
    ServiceController<ForegroundService> guard;
    BinaryMessenger dart;

    FlutterHost(Application app) {
        this.app = app;
        ShadowVpnService.setPrepareResult(null); // the user gave the VPN consent before
        engine = Robolectric.buildService(OpenVPNService.class).create();
        Intent internal = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // The binder comes from onBind on the created service, so a bind with an intent equal to
        // internal talks to this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(internal,
                new ComponentName(app, OpenVPNService.class), engine.get().onBind(internal));
        api = Robolectric.buildService(ExternalOpenVPNService.class).create();
        // The API service is bound by its interface name and the app's package, so the registered
        // intent is built the same way to match.
        Intent external = new Intent(IOpenVPNAPIService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(external,
                new ComponentName(app, ExternalOpenVPNService.class), api.get().onBind(external));
    }

    /** Runs the services the app started since the last call. */
    void runStartedServices() {
        Intent intent;
        // Each started intent is taken off the queue once; the loop also drains services started
        // while earlier ones ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component matches neither class and is dropped.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(OpenVPNService.class.getName())) {
                // Flags 0 and start id 1, as for a first start.
                engine.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(ForegroundService.class.getName())) {
                guard = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Idles the main looper and runs started services until the condition holds (10 s at most). */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked only after one round of idling and service starts, so even a
        // condition that is already true runs one round.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** A method call from the Dart side; its answer ("notImplemented" or "error:<code>" otherwise). */
    Object call(String channel, String method, Object arguments) throws InterruptedException {
        return call(channel, StandardMethodCodec.INSTANCE, method, arguments);
    }

    Object call(String channel, MethodCodec codec, String method, Object arguments) throws InterruptedException {
        // The one-element arrays let the anonymous Result write back; the answer is delivered
        // while await idles the looper on this thread.
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        new MethodChannel(dart, channel, codec).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                answered[0] = true;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the error code is kept, so message and details are never compared.
                answer[0] = "error:" + errorCode;
                answered[0] = true;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
                answered[0] = true;
            }
        });
        // A call that is never answered ends in await's AssertionError after ten seconds.
        await(() -> answered[0]);
        return answer[0];
    }

    /** Listens to an event channel from the Dart side; the events arrive in the list. */
    List<Object> listen(String channel) {
        List<Object> events = new CopyOnWriteArrayList<>();
        // Each envelope sent on this channel is decoded as a success value; a null message, which
        // ends the stream, is skipped.
        dart.setMessageHandler(channel, (message, reply) -> {
            if (message != null) events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message));
        });
        // The handler is set before listen is sent, so no event sent in reply is lost.
        new MethodChannel(dart, channel).invokeMethod("listen", null);
        return events;
    }

    void destroy() {
        // guard is null when ForegroundService was never started.
        if (guard != null) guard.destroy();
        api.destroy();
        engine.destroy();
    }
}
