package com.brarilia.vpn.v2.di;

import c.c.a.a.e.d.a.g_2;

import client.vpn.core.domain.processor.usecase.SyncRegions;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link SyncRegions} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideSyncRegionsFactory implements Factory<SyncRegions> {
  public final AppModule module;

  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideSyncRegionsFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public SyncRegions get() {
    // Builds a fresh SyncRegions on every call. The component's DoubleCheck wrapper is what makes
    // it a single instance.
    return provideInstance(module, vpnRepositoryProvider);
  }

  public static AppModule_ProvideSyncRegionsFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideSyncRegionsFactory(module, vpnRepositoryProvider);
  }

  public static SyncRegions provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // The repository provider is asked once per call. Under the component it yields the same
    // repository the other use cases get.
    SyncRegions syncRegions = module.provideSyncRegions(vpnRepositoryProvider.get());
    g_2.a(syncRegions, "Cannot return null from a non-@Nullable @Provides method");
    return syncRegions;
  }

  // Takes an already-built repository and bypasses the provider.
  public static SyncRegions proxyProvideSyncRegions(AppModule instance,
      VpnRepository vpnRepository) {
    SyncRegions syncRegions = instance.provideSyncRegions(vpnRepository);
    g_2.a(syncRegions, "Cannot return null from a non-@Nullable @Provides method");
    return syncRegions;
  }
}
