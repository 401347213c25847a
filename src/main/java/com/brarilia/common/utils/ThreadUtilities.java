package com.brarilia.common.utils;

/**
 * Runs work off the calling thread.
 */
public class ThreadUtilities {
    public static void runOnThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
