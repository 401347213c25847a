/*
 * Dagger module that builds the app's data layer: a Retrofit client for BrariliaService, a Room
 * database with three DAOs, a TrafficController, a VpnRepository that combines them, and four
 * process objects built on that repository. Providers marked @Singleton run once per scoped
 * component, so those objects are shared. The ProcessSync* and ProcessUpdateHost providers are
 * unscoped, so each request gets a new object around the same repository. Each provider first
 * checks its arguments with Kotlin's Intrinsics, which throws a NullPointerException naming the
 * null parameter.
 */
package com.brarilia.vpn.v2.di;

import android.app.Application;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.brarilia.vpn.util.AppPreferences;
import com.brarilia.vpn.util.TrafficController;
import com.brarilia.vpn.v2.launcher.process.ProcessSyncLicense;
import com.brarilia.vpn.v2.launcher.process.ProcessSyncRegions;
import com.brarilia.vpn.v2.launcher.process.ProcessSyncTraffic;
import com.brarilia.vpn.v2.launcher.process.ProcessUpdateHost;

import com.brarilia.vpn.BrariliaVPNApplication;
import com.brarilia.vpn.v2.repository.VpnRepository;
import com.brarilia.vpn.v2.repository.local.db.HostsDao;
import com.brarilia.vpn.v2.repository.local.db.LicenseDao;
import com.brarilia.vpn.v2.repository.local.db.TrafficDao;
import com.brarilia.vpn.v2.repository.local.db.VpnDb;
import com.brarilia.vpn.v2.repository.remote.retrofit.BrariliaService;

import dagger.Module;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

@Module()
public final class AppModule {

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final BrariliaService provideBrariliaService() {
        // Sends each OkHttp log line to Timber under the OkHttp tag, so request logging goes
        // wherever the planted Timber trees send it.
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override()
            public final void log(@org.jetbrains.annotations.NotNull()
                                          String it) {
                Timber.tag("OkHttp").d(it);
            }
        });
        // BODY level logs the headers and the full request and response bodies of every call.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        // Read once when this singleton is first built; the service keeps this URL for the
        // component's lifetime. Retrofit rejects a base URL whose path does not end in a slash.
        String baseUrl = AppPreferences.INSTANCE.getBaseUrl(BrariliaVPNApplication.Companion.getInstance());
        // Gson converts JSON bodies, and the RxJava2 adapter lets service methods return Rx types.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(okHttpClient).build();
        return retrofit.create(BrariliaService.class);
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final VpnDb provideDb(@org.jetbrains.annotations.NotNull()
                                         Application app) {
        if (app == null) {
            Intrinsics.checkNotNullParameter(app, "app");
        }

        // All three DAOs below come from this single database file.
        RoomDatabase.Builder<VpnDb> builder = Room.databaseBuilder(app, VpnDb.class, "v2_vpn.db");
        // When no migration exists for a schema version change, Room drops and recreates the
        // tables, so stored rows are lost instead of the open failing.
        builder.fallbackToDestructiveMigration();
        return builder.build();
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final HostsDao provideHostDao(@org.jetbrains.annotations.NotNull()
                                                 VpnDb db) {
        if (db == null) {
            Intrinsics.checkNotNullParameter(db, "db");
        }

        // Shares the singleton VpnDb, so this DAO uses the same database as the license and
        // traffic DAOs.
        return db.hostsDao();
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final LicenseDao provideLicenseDao(@org.jetbrains.annotations.NotNull()
                                                      VpnDb db) {
        if (db == null) {
            Intrinsics.checkNotNullParameter(db, "db");
        }

        return db.licenseDao();
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final VpnRepository provideRepository(@org.jetbrains.annotations.NotNull()
                                                         BrariliaService brariliaService, @org.jetbrains.annotations.NotNull()
                                                         HostsDao hostsDao, @org.jetbrains.annotations.NotNull()
                                                         TrafficDao trafficDao, @org.jetbrains.annotations.NotNull()
                                                         LicenseDao licenseDao, @org.jetbrains.annotations.NotNull()
                                                         TrafficController trafficController) {
        if (brariliaService == null) {
            Intrinsics.checkNotNullParameter(brariliaService, "brariliaService");
        }

        if (hostsDao == null) {
            Intrinsics.checkNotNullParameter(hostsDao, "hostsDao");
        }

        if (trafficDao == null) {
            Intrinsics.checkNotNullParameter(trafficDao, "trafficDao");
        }

        if (licenseDao == null) {
            Intrinsics.checkNotNullParameter(licenseDao, "licenseDao");
        }

        if (trafficController == null) {
            Intrinsics.checkNotNullParameter(trafficController, "trafficController");
        }

        return new VpnRepository(brariliaService, hostsDao, trafficDao, licenseDao, trafficController);
    }

    /**
     * Unscoped, so each injection point gets a new ProcessSyncLicense that wraps the shared
     * singleton repository.
     */
    @dagger.Provides()
    @org.jetbrains.annotations.NotNull()
    public final ProcessSyncLicense provideSyncLicense(@org.jetbrains.annotations.NotNull()
                                                               VpnRepository vpnRepository) {
        if (vpnRepository == null) {
            Intrinsics.checkNotNullParameter(vpnRepository, "vpnRepository");
        }

        return new ProcessSyncLicense(vpnRepository);
    }

    @dagger.Provides()
    @org.jetbrains.annotations.NotNull()
    public final ProcessSyncRegions provideSyncRegions(@org.jetbrains.annotations.NotNull()
                                                               VpnRepository vpnRepository) {
        if (vpnRepository == null) {
            Intrinsics.checkNotNullParameter(vpnRepository, "vpnRepository");
        }

        return new ProcessSyncRegions(vpnRepository);
    }

    @dagger.Provides()
    @org.jetbrains.annotations.NotNull()
    public final ProcessSyncTraffic provideSyncTraffic(@org.jetbrains.annotations.NotNull()
                                                               VpnRepository vpnRepository) {
        if (vpnRepository == null) {
            Intrinsics.checkNotNullParameter(vpnRepository, "vpnRepository");
        }

        return new ProcessSyncTraffic(vpnRepository);
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final TrafficController provideTrafficController(@org.jetbrains.annotations.NotNull()
                                                                    Application app) {
        if (app == null) {
            Intrinsics.checkNotNullParameter(app, "app");
        }

        // Builds the controller from the application-level context and keeps it as a singleton.
        return TrafficController.Companion.fromContext(app.getApplicationContext());
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final TrafficDao provideTrafficDao(@org.jetbrains.annotations.NotNull()
                                                      VpnDb db) {
        if (db == null) {
            Intrinsics.checkNotNullParameter(db, "db");
        }

        return db.trafficDao();
    }

    /**
     * Unscoped like the other process providers: a new ProcessUpdateHost on each request, always
     * around the same repository.
     */
    @dagger.Provides()
    @org.jetbrains.annotations.NotNull()
    public final ProcessUpdateHost provideUpdateHost(@org.jetbrains.annotations.NotNull()
                                                             VpnRepository vpnRepository) {
        if (vpnRepository == null) {
            Intrinsics.checkNotNullParameter(vpnRepository, "vpnRepository");
        }

        return new ProcessUpdateHost(vpnRepository);
    }
}
