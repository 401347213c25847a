/*
 * Lazily creates one Volley queue, backed by a disk cache in the app's cache directory and the
 * HttpURLConnection stack, and starts it once.
 */
package com.brarilia.common.backend.oe;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley queue the app's backend requests go through.
 */
public class OeRequestQueue extends RequestQueue {

    private static final String CACHE_DIR = "oe-volley";
    private static OeRequestQueue INSTANCE;

    private OeRequestQueue(Context context) {
        super(new DiskBasedCache(new File(context.getCacheDir(), CACHE_DIR)), new BasicNetwork(new HurlStack()));
    }

    public static synchronized OeRequestQueue getInstance(Context context) {
        if (INSTANCE == null) {
            // Keeps the application context rather than an Activity. synchronized stops two
            // threads from creating and starting two queues.
            INSTANCE = new OeRequestQueue(context.getApplicationContext());
            INSTANCE.start();
        }
        return INSTANCE;
    }
}
