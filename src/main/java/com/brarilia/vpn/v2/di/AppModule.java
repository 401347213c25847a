package com.brarilia.vpn.v2.di;

import android.app.Application;
import android.content.Context;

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

import kotlin.Metadata;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

@Metadata(d1 = {"\0^\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\0\b\u0007\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u0003\u001a\u00020\u0004H\u0007J\u0010\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\bH\u0007J\u0010\u0010\t\u001a\u00020\n2\u0006\u0010\u000b\u001a\u00020\u0006H\u0007J\u0010\u0010\f\u001a\u00020\r2\u0006\u0010\u000b\u001a\u00020\u0006H\u0007J0\u0010\u000e\u001a\u00020\u000f2\u0006\u0010\u0010\u001a\u00020\u00042\u0006\u0010\u0011\u001a\u00020\n2\u0006\u0010\u0012\u001a\u00020\u00132\u0006\u0010\u0014\u001a\u00020\r2\u0006\u0010\u0015\u001a\u00020\u0016H\u0007J\u0010\u0010\u0017\u001a\u00020\u00182\u0006\u0010\u0019\u001a\u00020\u000fH\u0007J\u0010\u0010\u001a\u001a\u00020\u001b2\u0006\u0010\u0019\u001a\u00020\u000fH\u0007J\u0010\u0010\u001c\u001a\u00020\u001d2\u0006\u0010\u0019\u001a\u00020\u000fH\u0007J\u0010\u0010\u001e\u001a\u00020\u00162\u0006\u0010\u0007\u001a\u00020\bH\u0007J\u0010\u0010\u001f\u001a\u00020\u00132\u0006\u0010\u000b\u001a\u00020\u0006H\u0007J\u0010\u0010 \u001a\u00020!2\u0006\u0010\u0019\u001a\u00020\u000fH\u0007\u00a8\u0006\""}, d2 = {"Lcom/brarilia/vpn/v2/di/AppModule;", "", "()V", "provideBrariliaService", "Lcom/brarilia/vpn/v2/repository/remote/retrofit/BrariliaService;", "provideDb", "Lcom/brarilia/vpn/v2/repository/local/db/VpnDb;", "app", "Landroid/app/Application;", "provideHostDao", "Lcom/brarilia/vpn/v2/repository/local/db/HostsDao;", "db", "provideLicenseDao", "Lcom/brarilia/vpn/v2/repository/local/db/LicenseDao;", "provideRepository", "Lcom/brarilia/vpn/v2/repository/VpnRepository;", "brariliaService", "hostsDao", "trafficDao", "Lcom/brarilia/vpn/v2/repository/local/db/TrafficDao;", "licenseDao", "trafficController", "Lcom/brarilia/vpn/util/TrafficController;", "provideSyncLicense", "Lcom/brarilia/vpn/v2/launcher/process/ProcessSyncLicense;", "vpnRepository", "provideSyncRegions", "Lcom/brarilia/vpn/v2/launcher/process/ProcessSyncRegions;", "provideSyncTraffic", "Lcom/brarilia/vpn/v2/launcher/process/ProcessSyncTraffic;", "provideTrafficController", "provideTrafficDao", "provideUpdateHost", "Lcom/brarilia/vpn/v2/launcher/process/ProcessUpdateHost;", "app_release"}, k = 1, mv = {1, 1, 15})
@Module()
public final class AppModule {

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final BrariliaService provideBrariliaService() {
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override()
            public final void log(@org.jetbrains.annotations.NotNull()
                                          String it) {
                Timber.tag("OkHttp").d(it);
            }
        });
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        String baseUrl = AppPreferences.INSTANCE.getBaseUrl(BrariliaVPNApplication.Companion.getInstance());
        Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).client(okHttpClient).build();
        BrariliaService service = retrofit.create(BrariliaService.class);
        Intrinsics.checkExpressionValueIsNotNull(service, "Retrofit.Builder()\n     \u2026BrariliaService::class.java)");
        return service;
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final VpnDb provideDb(@org.jetbrains.annotations.NotNull()
                                         Application app) {
        if (app == null) {
            Intrinsics.checkNotNullParameter(app, "app");
        }

        RoomDatabase.Builder<VpnDb> builder = Room.databaseBuilder(app, VpnDb.class, "v2_vpn.db");
        builder.fallbackToDestructiveMigration();
        RoomDatabase build = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(build, "Room\n                .da\u2026\n                .build()");
        return (VpnDb) build;
    }

    @dagger.Provides()
    @javax.inject.Singleton()
    @org.jetbrains.annotations.NotNull()
    public final HostsDao provideHostDao(@org.jetbrains.annotations.NotNull()
                                                 VpnDb db) {
        if (db == null) {
            Intrinsics.checkNotNullParameter(db, "db");
        }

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

        Context applicationContext = app.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "app.applicationContext");
        return TrafficController.Companion.fromContext(applicationContext);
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
