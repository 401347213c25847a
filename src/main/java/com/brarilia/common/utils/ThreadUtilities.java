package com.brarilia.common.utils;

/**
 * Runs work off the calling thread.
 */
public class ThreadUtilities {

    public static Thread runOnThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }
}
