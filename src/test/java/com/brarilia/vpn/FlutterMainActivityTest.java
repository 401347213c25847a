/*
 * Runs MainActivity under Robolectric with a FlutterHost and calls its method channels as the Dart
 * program would: OpenVPN and WireGuard connect and disconnect, WireGuard failures, device info,
 * the country check, captcha, command execution, location permission and the Wi-Fi guard service.
 * Status changes are observed on the status event channel, waiting until the expected value
 * arrives rather than reading it from the connect answer. Set-up points the host's dart messenger
 * at the engine the activity created; teardown takes down the activity, then the services, then
 * any local server.
 */
package com.brarilia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import com.brarilia.common.id.HardwareIdentifiers;
import com.brarilia.stubs.server.BackendServer;
import com.brarilia.wglib.WireguardUtil;
import com.wireguard.crypto.KeyPair;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

/** The Flutter main screen's channels, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class FlutterMainActivityTest {
    private static final String VPN = "com.brarilia.vpn/vpn";
    private static final String OPENVPN = "{\"protocolType\":\"openvpn\",\"server\":\"localhost\",\"username\":\"user\",\"password\":\"secret\"}";

    private FlutterHost host;
    private ActivityController<MainActivity> controller;
    private BackendServer server;

    @Before
    public void startScreen() {
        host = new FlutterHost(RuntimeEnvironment.getApplication());
        // Granted up front, as the Wi-Fi guard test reads the foreground notification the service
        // posts.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This Dart-side messenger exists only once setup has created the activity and its engine.
        host.dart = controller.get().getFlutterEngine().getDartExecutor().getDartSide();
    }

    @After
    public void stop() {
        // The activity goes first, before the host destroys the services it is bound to.
        controller.pause().stop().destroy();
        host.destroy();
        if (server != null) server.stop();
    }

    @Test
    public void openVpnConnectsAndDisconnects() throws Exception {
        List<Object> status = host.listen("com.brarilia.vpn/status");
        // Always true, so this runs just one round of idling and lets the listen request be
        // handled before the profile is created.
        host.await(() -> true);
        assertEquals(true, host.call(VPN, "createVpnProfile", OPENVPN));
        assertEquals(true, host.call(VPN, "connect", OPENVPN));
        // Connected is awaited on the status stream, not taken from connect's answer.
        host.await(() -> status.contains("connected"));
        assertEquals("connected", host.call(VPN, "getStatus", null));

        assertEquals(true, host.call(VPN, "disconnect", null));
        // The list holds every status since listening began, so only the newest one is checked.
        host.await(() -> "disconnected".equals(status.get(status.size() - 1)));
    }

    @Test
    public void wireGuardTunnelComesUpWithTheServersConfig() throws Exception {
        List<Object> status = host.listen("com.brarilia.vpn/status");
        // The auth URL points at a local BackendServer, whose answer is expected to carry the
        // tunnel's configuration.
        assertEquals(true, host.call(VPN, "connect", wireGuard(startServer() + "v1/wg/auth")));
        host.await(() -> status.contains("connected"));
        assertEquals("connected", host.call(VPN, "getStatus", null));

        assertEquals(true, host.call(VPN, "disconnect", null));
        host.await(() -> status.contains("disconnected"));
    }

    @Test
    public void wireGuardWithABadServerNameStaysDisconnected() throws Exception {
        // A name under .invalid never resolves, so the test waits for WireguardUtil's error log
        // rather than for a status.
        assertEquals(true, host.call(VPN, "connect", wireGuard("https://no-such-server.invalid:8443/v1/wg/auth")));
        host.await(() -> ShadowLog.getLogsForTag("WireguardUtil").stream().anyMatch(log -> log.msg.startsWith("error is")));
        assertEquals("disconnected", host.call(VPN, "getStatus", null));
    }

    @Test
    public void wireGuardAutoConnectWithoutVpnConsentIsReportedDisconnected() throws Exception {
        List<Object> status = host.listen("com.brarilia.vpn/status");
        // A non-null prepare intent means VPN consent is missing, undoing what FlutterHost set.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // Called directly rather than through a channel; the only status expected is a single
        // disconnected.
        new WireguardUtil(host.app).wireguardAutoConnect(startServer() + "v1/wg/auth", "device-1", "Bearer t", host.app);
        host.await(() -> !status.isEmpty());
        assertEquals(List.of("disconnected"), status);
        assertEquals("disconnected", host.call(VPN, "getStatus", null));
    }

    @Test
    public void wireGuardConfigWithoutAnIpv6AddressLeavesTheTunnelDown() throws Exception {
        WireguardUtil wg = new WireguardUtil(host.app);
        // The config has IPv4 client and DNS addresses and no IPv6 ones; the server key is freshly
        // generated.
        String response = new JSONObject().put("client_ipv4", "10.64.0.2").put("dns_ipv4", "10.64.0.1")
                .put("pubkey", new KeyPair().getPublicKey().toBase64()).put("server", "localhost").put("port", "51820").toString();
        wg.proceedWireguardVpnConnection(wg.buildConfigReader(response, new KeyPair()), controller.get());
        assertEquals("disconnected", host.call(VPN, "getStatus", null));
    }

    @Test
    public void unknownProtocolIsAnsweredFalse() throws Exception {
        // ipsec is a protocol the channel does not handle, so connect answers false rather than an
        // error.
        assertEquals(false, host.call(VPN, "connect", "{\"protocolType\":\"ipsec\"}"));
    }

    @Test
    public void deviceInfoCarriesTheHardwareId() throws Exception {
        // This channel uses the JSON codec, so the call must name it and the answer arrives as a
        // JSONObject.
        JSONObject device = (JSONObject) host.call("com.brarilia.vpn/device", JSONMethodCodec.INSTANCE, "deviceInfo", null);
        assertEquals("android", device.getString("os"));
        assertEquals(HardwareIdentifiers.getId(host.app, HardwareIdentifiers.ID_TYPE.BRARILIA), device.getString("id"));
    }

    @Test
    public void countryCodeIsComparedWithTheDevicesCountry() throws Exception {
        // The device's own country, from the default locale, must compare equal, while ZZ must
        // not.
        String country = java.util.Locale.getDefault().getCountry();
        assertEquals(true, host.call("com.brarilia.vpn/cma", "isEqual", country));
        assertEquals(false, host.call("com.brarilia.vpn/cma", "isEqual", "ZZ"));
    }

    @Test
    public void captchaAnswersAToken() throws Exception {
        // Only a non-empty token is checked, not its value.
        String token = (String) host.call("com.brarilia.vpn/captcha", "start", null);
        assertFalse(token.isEmpty());
    }

    @Test
    public void executeAnswersTheCommandsOutput() throws Exception {
        // The answer is expected to be the command's output, echo's trailing newline included.
        assertEquals("hello\n", host.call("com.brarilia.vpn/execute", "execute", "echo hello"));
    }

    @Test
    public void deniedLocationPermissionIsAnsweredFalse() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Object> answers = new java.util.ArrayList<>();
        // call would wait for an answer that only comes after onRequestPermissionsResult, so the
        // result is collected by hand.
        new MethodChannel(host.dart, "com.brarilia.vpn/service").invokeMethod("permission", null, new MethodChannel.Result() {
            public void success(Object result) { answers.add(result); }
            public void error(String code, String message, Object details) { answers.add(code); }
            public void notImplemented() { answers.add("notImplemented"); }
        });
        assertEquals(List.of(), answers);
        // Request code 999 and a denied result are delivered by hand; only then is false expected.
        controller.get().onRequestPermissionsResult(999, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(false), answers);
    }

    @Test
    public void wifiGuardConnectsOnAnUntrustedNetworkAndDisconnectsWhenItIsLost() throws Exception {
        List<Object> status = host.listen("com.brarilia.vpn/status");
        List<Object> wifi = host.listen("com.brarilia.vpn/wifi");
        host.call(VPN, "createVpnProfile", OPENVPN);
        // The whitelisted BSSID differs from the current one, so the network counts as untrusted.
        ConnectivityManager.NetworkCallback callback = startGuard("aa:aa:aa:aa:aa:01", "02:00:00:00:00:09");

        // Tapping the foreground notification is expected to open MainActivity.
        android.app.Notification notification = shadowOf(host.guard.get()).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The registered callback is invoked by hand to report that a network came up.
        callback.onAvailable(ShadowNetwork.newInstance(1));
        host.await(() -> status.contains("connected"));
        // The first wifi event carries the current network's BSSID.
        assertTrue(String.valueOf(wifi.get(0)).contains("02:00:00:00:00:09"));

        callback.onLost(ShadowNetwork.newInstance(1));
        // Losing the network should end in disconnected and send a second wifi event.
        host.await(() -> "disconnected".equals(status.get(status.size() - 1)) && wifi.size() == 2);
    }

    @Test
    public void wifiGuardLeavesAWhitelistedNetworkAlone() throws Exception {
        List<Object> wifi = host.listen("com.brarilia.vpn/wifi");
        host.call(VPN, "createVpnProfile", OPENVPN);
        // Whitelisted and current BSSID are equal, so the guard is expected to leave the VPN down.
        ConnectivityManager.NetworkCallback callback = startGuard("02:00:00:00:00:09", "02:00:00:00:00:09");

        callback.onAvailable(ShadowNetwork.newInstance(1));
        host.await(() -> wifi.size() == 1);
        assertEquals("disconnected", host.call(VPN, "getStatus", null));
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void wifiGuardLogsNoCredentials() throws Exception {
        ConnectivityManager.NetworkCallback callback = startGuard("aa:aa:aa:aa:aa:01", "02:00:00:00:00:09");
        // The protocol is switched to WireGuard after the guard has started; the first log under
        // the foreground service tag is then expected to be the server name alone.
        host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.current_vpn_protocol", "WireGuard").commit();
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals("localhost", ShadowLog.getLogsForTag("foreground service").get(0).msg);
    }

    private ConnectivityManager.NetworkCallback startGuard(String whitelisted, String current) throws Exception {
        // The settings are written where Flutter's shared_preferences plugin keeps them, under the
        // flutter. prefix, with detection on and one whitelisted network.
        host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.current_vpn_protocol", "OpenVPN")
                .putString("flutter.wifiPersistentData", "{\"detectionEnabled\":true,\"wifiList\":[{\"ssid\":\"Home\",\"bssid\":\"" + whitelisted + "\"}]}")
                .commit();
        // The SSID differs from the whitelisted entry's even when the BSSID matches, so the
        // whitelist test shows a BSSID match is enough.
        WifiInfo info = new WifiInfo.Builder().setBssid(current)
                .setSsid("Cafe".getBytes(StandardCharsets.UTF_8)).build();
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The start arguments carry the notification title and text, the server and the device id,
        // with an empty authorization.
        assertEquals(true, host.call("com.brarilia.vpn/service", "start",
                "{\"title\":\"Wi-Fi guard\",\"description\":\"on\",\"server\":\"localhost\",\"deviceid\":\"d1\",\"authorization\":\"\"}"));
        // guard is set once runStartedServices has picked up the ForegroundService start.
        host.await(() -> host.guard != null);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first registered network callback is taken as the guard's.
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    private String startServer() throws Exception {
        // Kept in the field so stop() shuts the server down after the test.
        server = BackendServer.standIn();
        return server.start();
    }

    private static String wireGuard(String url) throws Exception {
        // WireGuard's connect argument nests the auth URL, the authorization value and a body with
        // the device id under auth, next to protocolType wg.
        JSONObject auth = new JSONObject().put("server_address", url).put("authentication", "Bearer t")
                .put("body", new JSONObject().put("device_id", "device-1"));
        return new JSONObject().put("protocolType", "wg").put("auth", auth).toString();
    }
}
