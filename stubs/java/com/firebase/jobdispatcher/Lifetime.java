// Stand-in for Firebase JobDispatcher (not served): job lifetimes (WorkManager keeps every job across reboots).
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
