// Stand-in for the Flutter embedding (io.flutter, not served): see stubs/java/io/flutter/embedding/engine/FlutterEngine.java.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Named channel for a stream of events. The other side sends "listen" and "cancel" method calls;
 * each event goes back on the same channel as a success envelope, an error as an error envelope, and
 * the end of the stream as an empty message.
 */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private EventSink activeSink;

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                // An exception from this onCancel escapes to the sender here, whereas Flutter's
                // channel catches and logs it.
                if (activeSink != null) handler.onCancel(null);
                final EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        if (activeSink == this) messenger.send(name, codec.encodeSuccessEnvelope(event));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        if (activeSink == this) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void endOfStream() {
                        // Flutter's sink ignores every event after endOfStream, but this one keeps
                        // sending them for as long as it is the active sink.
                        if (activeSink == this) messenger.send(name, null);
                    }
                };
                activeSink = sink;
                try {
                    handler.onListen(call.arguments, sink);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } catch (RuntimeException e) {
                    activeSink = null;
                    reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
                }
            } else if (call.method.equals("cancel")) {
                if (activeSink != null) {
                    activeSink = null;
                    // An exception from onCancel escapes here, whereas Flutter's channel catches
                    // it and replies with an error envelope.
                    handler.onCancel(call.arguments);
                    reply.reply(codec.encodeSuccessEnvelope(null));
                } else {
                    reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                }
            } else {
                reply.reply(null);
            }
        }
    }
}
