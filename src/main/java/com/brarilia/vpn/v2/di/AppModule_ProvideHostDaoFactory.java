/*
 * Dagger factory for HostsDao. Each get() resolves VpnDb through dbProvider, hands it to
 * AppModule.provideHostDao, and rejects a null DAO. It stores only the module and the provider, so
 * whether the DAO is reused depends on how the component wraps this factory.
 */
package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.repository.local.db.HostsDao;
import com.brarilia.vpn.v2.repository.local.db.VpnDb;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideHostDaoFactory implements Factory<HostsDao> {
    public final AppModule module;

    public final Provider<VpnDb> dbProvider;

    public AppModule_ProvideHostDaoFactory(AppModule module, Provider<VpnDb> dbProvider) {
        this.module = module;
        this.dbProvider = dbProvider;
    }

    @Override
    public HostsDao get() {
        return provideInstance(module, dbProvider);
    }

    public static HostsDao provideInstance(AppModule module, Provider<VpnDb> dbProvider) {
        // The database is resolved first, so any failure while building VpnDb surfaces here before
        // the DAO is requested.
        return proxyProvideHostDao(module, dbProvider.get());
    }

    public static AppModule_ProvideHostDaoFactory create(AppModule module,
                                                         Provider<VpnDb> dbProvider) {
        return new AppModule_ProvideHostDaoFactory(module, dbProvider);
    }

    public static HostsDao proxyProvideHostDao(AppModule instance, VpnDb db) {
        // A null DAO raises a NullPointerException with this message.
        return Preconditions.checkNotNull(instance.provideHostDao(db), "Cannot return null from a non-@Nullable @Provides method");
    }
}
