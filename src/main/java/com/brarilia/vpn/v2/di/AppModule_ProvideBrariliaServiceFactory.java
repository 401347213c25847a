/*
 * Dagger factory that exposes AppModule.provideBrariliaService as a Provider. get(),
 * provideInstance and the proxy method form one call chain that ends in a null check on the
 * module's result.
 */
package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.repository.remote.retrofit.BrariliaService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies BrariliaService by calling AppModule.provideBrariliaService on every get(); this factory
 * keeps no instance of its own.
 */
public final class AppModule_ProvideBrariliaServiceFactory implements Factory<BrariliaService> {
    public final AppModule module;

    public AppModule_ProvideBrariliaServiceFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public BrariliaService get() {
        return provideInstance(module);
    }

    public static BrariliaService provideInstance(AppModule module) {
        return proxyProvideBrariliaService(module);
    }

    public static AppModule_ProvideBrariliaServiceFactory create(AppModule module) {
        return new AppModule_ProvideBrariliaServiceFactory(module);
    }

    public static BrariliaService proxyProvideBrariliaService(AppModule instance) {
        // Preconditions.checkNotNull throws a NullPointerException with this message if the module
        // returns null, so a non-@Nullable provider never yields null.
        return Preconditions.checkNotNull(instance.provideBrariliaService(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
