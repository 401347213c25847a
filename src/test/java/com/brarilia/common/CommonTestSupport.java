package com.brarilia.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;

import com.brarilia.common.backend.Backend;
import com.brarilia.common.database.SecureDB;
import com.brarilia.stubs.server.BackendServer;
import com.brarilia.stubs.server.CommonApi;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the common library's tests: encrypted settings and the stand-in server. */
public final class CommonTestSupport {
    public final BackendServer server = new BackendServer();
    public final CommonApi api = CommonApi.register(server);

    private final Context context;

    public CommonTestSupport(Context context) throws Exception {
        this.context = context;
        SecureDB.deleteInstance();
        SecureDB.init(context, "salt", null);
        String base = server.start();
        Backend.selectServer(base + "android/v2/", base, base + "v2/", new String[0]);
        prepareWork(context);
    }

    /** A fresh WorkManager for this test's Application, on a validated network (its network constraint wants one). */
    public static void prepareWork(Context context) throws Exception {
        forgetWorkManager();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Cancels the test's work and lets the next test start its own WorkManager. */
    public static void endWork(Context context) throws Exception {
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        forgetWorkManager();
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

    /** The stored request of the unique work (what WorkManager will run). */
    public static WorkSpec workSpec(Context context, String name) throws Exception {
        String id = workInfo(context, name).getId().toString();
        return Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
    }

    /**
     * Runs the unique work's worker once on a background thread, as WorkManager does when its time
     * comes (periodic work's first period is hours away, which a test cannot wait for).
     */
    public static Future<ListenableWorker.Result> runNow(Context context, String name) throws Exception {
        WorkSpec spec = workSpec(context, name);
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        WorkerParameters parameters = new WorkerParameters(UUID.fromString(spec.id), spec.input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), workManager.getWorkTaskExecutor(),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        Worker worker = (Worker) Class.forName(spec.workerClassName).getConstructor(Context.class, WorkerParameters.class)
                .newInstance(context, parameters);
        return Executors.newSingleThreadExecutor().submit(worker::doWork);
    }

    public void stop() throws Exception {
        endWork(context);
        server.stop();
        SecureDB.deleteInstance();
    }

    /**
     * WorkManager keeps its first Application in statics (its instance and its constraint trackers, which
     * watch that Application's network); each Robolectric test has a new one.
     */
    private static void forgetWorkManager() throws Exception {
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Trackers.setInstance(null);
    }
}
