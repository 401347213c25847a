/*
 * Stand-in for the Flutter embedding (io.flutter.*: FlutterActivity, FlutterEngine, DartExecutor,
 * MethodChannel, EventChannel, the codecs, GeneratedPluginRegistrant), which no registry serves.
 * No Dart code runs: the engine holds the messenger whose channels dispatch to the handlers the
 * platform side registers, and the Dart program's side of it is open to callers (see DartExecutor).
 */
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

/** One Flutter engine: its messenger to the Dart program. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
    }
}
