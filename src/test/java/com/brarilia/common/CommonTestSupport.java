package com.brarilia.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.brarilia.common.backend.Backend;
import com.brarilia.common.database.SecureDB;
import com.brarilia.stubs.server.BackendServer;
import com.brarilia.stubs.server.CommonApi;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the common library's tests: encrypted settings and the stand-in server. */
public final class CommonTestSupport {
    public final BackendServer server = new BackendServer();
    public final CommonApi api = CommonApi.register(server);

    private final Context context;

    public CommonTestSupport(Context context) throws Exception {
        this.context = context;
        forgetWorkManager();
        SecureDB.deleteInstance();
        SecureDB.init(context, "salt", null);
        String base = server.start();
        Backend.selectServer(base + "android/v2/", base, base + "v2/", new String[0]);
        // WorkManager's network constraint wants a validated network.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper (Volley answers arrive there) until the condition holds or 10 s pass. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** State of the unique work's first request. */
    public static WorkInfo workInfo(Context context, String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().get(0);
    }

    public void stop() throws Exception {
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        forgetWorkManager();
        server.stop();
        SecureDB.deleteInstance();
    }

    /** WorkManager keeps its first Application in a static; each Robolectric test has a new one. */
    private static void forgetWorkManager() throws Exception {
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
