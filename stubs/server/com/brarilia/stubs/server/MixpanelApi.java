package com.brarilia.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the analytics (Mixpanel) ingestion API: {@code POST /track/} takes the form field
 * {@code data}, a JSON array of events (plain or Base64), keeps them in memory and answers "1".
 */
public final class MixpanelApi {

    private final List<JSONObject> events = new ArrayList<>();

    public static MixpanelApi register(BackendServer server) {
        MixpanelApi api = new MixpanelApi();
        server.route("POST", "/track/?", api::track);
        return api;
    }

    private BackendServer.Response track(BackendServer.Request request) throws Exception {
        for (String field : request.body.split("&")) {
            if (field.startsWith("data=")) {
                String data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
                if (!data.startsWith("[")) data = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
                JSONArray batch = new JSONArray(data);
                synchronized (events) {
                    for (int i = 0; i < batch.length(); i++) events.add(batch.getJSONObject(i));
                    events.notifyAll();
                }
                return new BackendServer.Response(200, "1");
            }
        }
        return new BackendServer.Response(400, "0");
    }

    /** The first event named {@code name} that arrives within {@code timeoutMillis}, or null. */
    public JSONObject awaitEvent(String name, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (true) {
                for (JSONObject event : events) {
                    if (name.equals(event.optString("event"))) return event;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                events.wait(left);
            }
        }
    }
}
