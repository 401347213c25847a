/*
 * Dagger factory for LicenseDao, built like the host DAO factory. get() obtains VpnDb from
 * dbProvider, passes it to AppModule.provideLicenseDao, and checks that the result is not null. It
 * holds no DAO itself, so whether one is reused depends on how the component wraps this factory.
 */
package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.repository.local.db.LicenseDao;
import com.brarilia.vpn.v2.repository.local.db.VpnDb;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideLicenseDaoFactory implements Factory<LicenseDao> {
    public final AppModule module;

    public final Provider<VpnDb> dbProvider;

    public AppModule_ProvideLicenseDaoFactory(AppModule module, Provider<VpnDb> dbProvider) {
        this.module = module;
        this.dbProvider = dbProvider;
    }

    @Override
    public LicenseDao get() {
        return provideInstance(module, dbProvider);
    }

    public static LicenseDao provideInstance(AppModule module, Provider<VpnDb> dbProvider) {
        // The database is resolved on each call, so every LicenseDao comes from whatever VpnDb
        // dbProvider currently returns.
        return proxyProvideLicenseDao(module, dbProvider.get());
    }

    public static AppModule_ProvideLicenseDaoFactory create(AppModule module,
                                                            Provider<VpnDb> dbProvider) {
        return new AppModule_ProvideLicenseDaoFactory(module, dbProvider);
    }

    public static LicenseDao proxyProvideLicenseDao(AppModule instance, VpnDb db) {
        // A null from provideLicenseDao raises a NullPointerException with this message.
        return Preconditions.checkNotNull(instance.provideLicenseDao(db), "Cannot return null from a non-@Nullable @Provides method");
    }
}
