// Stand-in for the Flutter embedding (io.flutter, not served): see stubs/java/io/flutter/embedding/engine/FlutterEngine.java.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default codec. Like Flutter's binary standard codec it takes only null, Boolean, Number, String,
 * byte[], List and Map values (an org.json value is refused) and decodes to plain Java values; the
 * stand-in carries them as JSON text.
 */
public final class StandardMethodCodec extends JSONMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }

    @Override
    protected Object wrap(Object value) {
        check(value);
        return super.wrap(value);
    }

    @Override
    public MethodCall decodeMethodCall(java.nio.ByteBuffer message) {
        MethodCall call = super.decodeMethodCall(message);
        return new MethodCall(call.method, plain(call.arguments));
    }

    @Override
    public Object decodeEnvelope(java.nio.ByteBuffer envelope) {
        return plain(super.decodeEnvelope(envelope));
    }

    private static void check(Object value) {
        // Flutter's standard codec takes int[], long[] and double[], but here they are refused,
        // and a byte[] travels as a JSON array and decodes as a List of numbers, not a byte[].
        if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String || value instanceof byte[]) return;
        if (value instanceof List) {
            for (Object item : (List<?>) value) check(item);
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                check(entry.getKey());
                check(entry.getValue());
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }

    private static Object plain(Object json) {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.opt(i)));
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        }
        return json;
    }
}
