/*
 * Produces a ProcessSyncLicense by passing a VpnRepository from its provider to
 * AppModule.provideSyncLicense. provideInstance resolves the repository provider on each call,
 * while proxyProvideSyncLicense takes a repository directly. Both throw NullPointerException if
 * the module yields null.
 */
package com.brarilia.vpn.v2.di;

import dagger.internal.Preconditions;

import com.brarilia.vpn.v2.launcher.process.ProcessSyncLicense;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link ProcessSyncLicense} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideSyncLicenseFactory implements Factory<ProcessSyncLicense> {
  public final AppModule module;

  // In the component this is the DoubleCheck-wrapped repository provider, so the license process
  // shares one repository with the region, traffic and host processes.
  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideSyncLicenseFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public ProcessSyncLicense get() {
    // Builds a fresh ProcessSyncLicense on every call. Single-instance behaviour comes only from the
    // DoubleCheck wrapper that the component adds.
    return provideInstance(module, vpnRepositoryProvider);
  }

  // Only stores the two arguments; nothing is built and no provider is read until get() is called.
  public static AppModule_ProvideSyncLicenseFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideSyncLicenseFactory(module, vpnRepositoryProvider);
  }

  public static ProcessSyncLicense provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // The repository is fetched only at this point, so creating this factory does not create the
    // repository or anything it depends on.
    ProcessSyncLicense syncLicense = module.provideSyncLicense(vpnRepositoryProvider.get());
    Preconditions.checkNotNull(syncLicense, "Cannot return null from a non-@Nullable @Provides method");
    return syncLicense;
  }

  // Skips the provider lookup entirely and applies the same null rejection to the module's result.
  public static ProcessSyncLicense proxyProvideSyncLicense(AppModule instance,
      VpnRepository vpnRepository) {
    ProcessSyncLicense syncLicense = instance.provideSyncLicense(vpnRepository);
    Preconditions.checkNotNull(syncLicense, "Cannot return null from a non-@Nullable @Provides method");
    return syncLicense;
  }
}
