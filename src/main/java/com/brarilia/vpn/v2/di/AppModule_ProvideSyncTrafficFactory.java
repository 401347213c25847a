/*
 * Produces a ProcessSyncTraffic by obtaining a VpnRepository from its provider and passing it to
 * AppModule.provideSyncTraffic. provideInstance resolves the provider per call, while
 * proxyProvideSyncTraffic takes a ready repository. A null from the module raises
 * NullPointerException on both paths.
 */
package com.brarilia.vpn.v2.di;

import dagger.internal.Preconditions;

import com.brarilia.vpn.v2.launcher.process.ProcessSyncTraffic;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link ProcessSyncTraffic} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideSyncTrafficFactory implements Factory<ProcessSyncTraffic> {
  public final AppModule module;

  // Wired by the component to the same cached repository provider as the license, regions and host
  // factories, so all four processes share one repository.
  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideSyncTrafficFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public ProcessSyncTraffic get() {
    // Builds a fresh ProcessSyncTraffic on every call. The component's DoubleCheck wrapper is what makes
    // it a single instance.
    return provideInstance(module, vpnRepositoryProvider);
  }

  // Holds the arguments without resolving them; the repository is not touched until get().
  public static AppModule_ProvideSyncTrafficFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideSyncTrafficFactory(module, vpnRepositoryProvider);
  }

  public static ProcessSyncTraffic provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // The repository provider is read only here, which is what keeps the traffic process and its
    // repository from being built before first use.
    ProcessSyncTraffic syncTraffic = module.provideSyncTraffic(vpnRepositoryProvider.get());
    Preconditions.checkNotNull(syncTraffic, "Cannot return null from a non-@Nullable @Provides method");
    return syncTraffic;
  }

  // Bypasses providers and applies the same non-null rule to the module's result.
  public static ProcessSyncTraffic proxyProvideSyncTraffic(AppModule instance,
      VpnRepository vpnRepository) {
    ProcessSyncTraffic syncTraffic = instance.provideSyncTraffic(vpnRepository);
    Preconditions.checkNotNull(syncTraffic, "Cannot return null from a non-@Nullable @Provides method");
    return syncTraffic;
  }
}
