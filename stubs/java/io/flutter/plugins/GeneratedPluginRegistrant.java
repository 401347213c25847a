// Stand-in for the Flutter embedding (io.flutter, not served): see stubs/java/io/flutter/embedding/engine/FlutterEngine.java.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Written by the Flutter tool from the Dart program's plugins; this app's build has none. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
