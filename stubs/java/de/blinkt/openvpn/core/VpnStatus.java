/*
 * Stand-in for ics-openvpn (de.blinkt.openvpn.*: the OpenVPN engine, its service, profiles, status and
 * the external AIDL API), a library no registry serves. The engine runs no openvpn process: a started
 * profile resolves its server name and reports the states the real engine reports (see
 * OpenVPNService#startOpenVPN). The library's strings are in stubs/res.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import de.blinkt.openvpn.R;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The engine's state and log, shared with every listener. */
public class VpnStatus {

    /** Declared in the library's order; callers depend on the ordinals. */
    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL,
        LEVEL_CONNECTION_CANCELED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final int MAX_LOG_ENTRIES = 1000;
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final LinkedList<String> logBuffer = new LinkedList<>();

    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId = R.string.state_noprocess;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn;
    private static long lastOut;

    /** Adds a listener and tells it the current state at once. */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(lastState, lastStateMessage, lastStateResId, lastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** Adds a listener and tells it the last byte counts at once. */
    public static synchronized void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) {
            byteCountListeners.add(listener);
            listener.updateByteCount(lastIn, lastOut, 0, 0);
        }
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastStateMessage = message;
        lastStateResId = resId;
        lastLevel = level;
        logBuffer(state + (message == null || message.isEmpty() ? "" : " " + message));
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level);
        }
    }

    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    /** The last state name, e.g. CONNECTED or NOPROCESS. */
    public static String getLastState() {
        return lastState;
    }

    public static ConnectionStatus getLastLevel() {
        return lastLevel;
    }

    /** The last state in words, with its message when it has one. */
    public static String getLastCleanLogMessage(Context context) {
        String text = context.getString(lastStateResId);
        if (lastStateMessage == null || lastStateMessage.isEmpty()) return text;
        return text + ": " + lastStateMessage;
    }

    public static void logInfo(String message) {
        logBuffer("I " + message);
    }

    public static void logInfo(int resourceId, Object... args) {
        logBuffer("I " + resourceId + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }

    public static void logError(String message) {
        logBuffer("E " + message);
    }

    public static void logError(int resourceId, Object... args) {
        logBuffer("E " + resourceId + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
    }

    /** The log, oldest first. */
    public static synchronized List<String> getLog() {
        return new LinkedList<>(logBuffer);
    }

    private static synchronized void logBuffer(String entry) {
        logBuffer.add(entry);
        if (logBuffer.size() > MAX_LOG_ENTRIES) logBuffer.removeFirst();
    }
}
