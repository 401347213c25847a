// Stand-in for the Flutter embedding (io.flutter, not served): see stubs/java/io/flutter/embedding/engine/FlutterEngine.java.
package io.flutter.plugin.common;

/** An error envelope as an exception. */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
