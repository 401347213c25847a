package com.brarilia.vpn.v2.di;

import c.c.a.a.e.d.a.g_2;

import client.vpn.core.domain.processor.usecase.SyncTraffic;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link SyncTraffic} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideSyncTrafficFactory implements Factory<SyncTraffic> {
  public final AppModule module;

  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideSyncTrafficFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public SyncTraffic get() {
    // Builds a fresh SyncTraffic on every call. The component's DoubleCheck wrapper is what makes
    // it a single instance.
    return provideInstance(module, vpnRepositoryProvider);
  }

  public static AppModule_ProvideSyncTrafficFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideSyncTrafficFactory(module, vpnRepositoryProvider);
  }

  public static SyncTraffic provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // The repository provider is asked once per call. Under the component it yields the same
    // repository the other use cases get.
    SyncTraffic syncTraffic = module.provideSyncTraffic(vpnRepositoryProvider.get());
    g_2.a(syncTraffic, "Cannot return null from a non-@Nullable @Provides method");
    return syncTraffic;
  }

  // Takes an already-built repository and bypasses the provider.
  public static SyncTraffic proxyProvideSyncTraffic(AppModule instance,
      VpnRepository vpnRepository) {
    SyncTraffic syncTraffic = instance.provideSyncTraffic(vpnRepository);
    g_2.a(syncTraffic, "Cannot return null from a non-@Nullable @Provides method");
    return syncTraffic;
  }
}
