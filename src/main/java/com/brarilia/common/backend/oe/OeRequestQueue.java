package com.brarilia.common.backend.oe;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley queue for the backend, started on first use.
 */
public class OeRequestQueue extends RequestQueue {

    private static OeRequestQueue instance;

    private OeRequestQueue(Context context) {
        super(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
    }

    public static synchronized OeRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new OeRequestQueue(context.getApplicationContext());
            instance.start();
        }
        return instance;
    }
}
