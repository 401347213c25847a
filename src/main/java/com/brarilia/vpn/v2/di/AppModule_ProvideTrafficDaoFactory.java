/*
 * Produces a TrafficDao by passing the VpnDb from its provider to AppModule.provideTrafficDao.
 * provideInstance resolves the database per call, while proxyProvideTrafficDao takes one directly.
 * A null DAO from the module raises NullPointerException.
 */
package com.brarilia.vpn.v2.di;

import dagger.internal.Preconditions;

import com.brarilia.vpn.v2.repository.local.db.TrafficDao;
import com.brarilia.vpn.v2.repository.local.db.VpnDb;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link TrafficDao} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideTrafficDaoFactory implements Factory<TrafficDao> {
  public final AppModule module;

  // The component gives this and the host and license DAO factories the same DoubleCheck-wrapped
  // database provider, so all three DAOs draw on one VpnDb.
  public final Provider<VpnDb> dbProvider;

  public AppModule_ProvideTrafficDaoFactory(AppModule module, Provider<VpnDb> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public TrafficDao get() {
    // No caching at this level; a single TrafficDao per component comes from the DoubleCheck
    // wrapper the component applies.
    return provideInstance(module, dbProvider);
  }

  public static AppModule_ProvideTrafficDaoFactory create(AppModule module,
      Provider<VpnDb> dbProvider) {
    return new AppModule_ProvideTrafficDaoFactory(module, dbProvider);
  }

  public static TrafficDao provideInstance(AppModule module, Provider<VpnDb> dbProvider) {
    // Resolving the database here means the VpnDb is opened only when the first DAO is requested.
    TrafficDao dao = module.provideTrafficDao(dbProvider.get());
    Preconditions.checkNotNull(dao, "Cannot return null from a non-@Nullable @Provides method");
    return dao;
  }

  // Takes an existing database and enforces the same non-null result.
  public static TrafficDao proxyProvideTrafficDao(AppModule instance, VpnDb db) {
    TrafficDao dao = instance.provideTrafficDao(db);
    Preconditions.checkNotNull(dao, "Cannot return null from a non-@Nullable @Provides method");
    return dao;
  }
}
