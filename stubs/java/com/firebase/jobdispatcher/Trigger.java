// Stand-in for Firebase JobDispatcher (not served): when a job may run, in seconds from scheduling.
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final ExecutionWindow NOW = new ExecutionWindow(0, 0);

    private Trigger() {
    }

    public static ExecutionWindow executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("invalid window " + windowStart + ".." + windowEnd);
        }
        return new ExecutionWindow(windowStart, windowEnd);
    }

    /** A window of seconds after scheduling (for a recurring job: after each run). */
    public static final class ExecutionWindow {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindow(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }
}
