/*
 * Dagger factory for VpnDb. Each get() takes the Application from appProvider, passes it to
 * AppModule.provideDb, and rejects a null result. It keeps no instance, so whether the database is
 * reused depends on how the component wraps this factory.
 */
package com.brarilia.vpn.v2.di;

import android.app.Application;

import com.brarilia.vpn.v2.repository.local.db.VpnDb;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideDbFactory implements Factory<VpnDb> {
    public final AppModule module;

    public final Provider<Application> appProvider;

    public AppModule_ProvideDbFactory(AppModule module, Provider<Application> appProvider) {
        this.module = module;
        this.appProvider = appProvider;
    }

    @Override
    public VpnDb get() {
        return provideInstance(module, appProvider);
    }

    public static VpnDb provideInstance(AppModule module, Provider<Application> appProvider) {
        // The Application is fetched on each call rather than when the factory is created, so
        // appProvider is used only when a database is requested.
        return proxyProvideDb(module, appProvider.get());
    }

    public static AppModule_ProvideDbFactory create(AppModule module,
                                                    Provider<Application> appProvider) {
        return new AppModule_ProvideDbFactory(module, appProvider);
    }

    public static VpnDb proxyProvideDb(AppModule instance, Application app) {
        // A null from provideDb raises a NullPointerException with this message instead of
        // reaching injection targets.
        return Preconditions.checkNotNull(instance.provideDb(app), "Cannot return null from a non-@Nullable @Provides method");
    }
}
