/*
 * Produces a ProcessSyncRegions by resolving a VpnRepository and handing it to
 * AppModule.provideSyncRegions. provideInstance reads the repository provider on each call, while
 * proxyProvideSyncRegions accepts a repository that is already built. Either path throws
 * NullPointerException when the module returns null.
 */
package com.brarilia.vpn.v2.di;

import dagger.internal.Preconditions;

import com.brarilia.vpn.v2.launcher.process.ProcessSyncRegions;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link ProcessSyncRegions} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideSyncRegionsFactory implements Factory<ProcessSyncRegions> {
  public final AppModule module;

  // The component passes its single DoubleCheck-wrapped repository provider here, so the region
  // process works against the same repository as the other three processes.
  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideSyncRegionsFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public ProcessSyncRegions get() {
    // Builds a fresh ProcessSyncRegions on every call. The component's DoubleCheck wrapper is what makes
    // it a single instance.
    return provideInstance(module, vpnRepositoryProvider);
  }

  // Stores the arguments only; construction waits until get() runs.
  public static AppModule_ProvideSyncRegionsFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideSyncRegionsFactory(module, vpnRepositoryProvider);
  }

  public static ProcessSyncRegions provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // Reading the provider here, not in the constructor, keeps repository creation deferred until
    // a regions process is actually needed.
    ProcessSyncRegions syncRegions = module.provideSyncRegions(vpnRepositoryProvider.get());
    Preconditions.checkNotNull(syncRegions, "Cannot return null from a non-@Nullable @Provides method");
    return syncRegions;
  }

  // For callers that already hold a repository; the null check is the same as in provideInstance.
  public static ProcessSyncRegions proxyProvideSyncRegions(AppModule instance,
      VpnRepository vpnRepository) {
    ProcessSyncRegions syncRegions = instance.provideSyncRegions(vpnRepository);
    Preconditions.checkNotNull(syncRegions, "Cannot return null from a non-@Nullable @Provides method");
    return syncRegions;
  }
}
