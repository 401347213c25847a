package com.brarilia.vpn.v2.di;

import c.c.a.a.e.d.a.g_2;

import client.vpn.core.domain.processor.usecase.SyncLicense;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link SyncLicense} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideSyncLicenseFactory implements Factory<SyncLicense> {
  public final AppModule module;

  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideSyncLicenseFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public SyncLicense get() {
    // Builds a fresh SyncLicense on every call. Single-instance behaviour comes only from the
    // DoubleCheck wrapper that the component adds.
    return provideInstance(module, vpnRepositoryProvider);
  }

  public static AppModule_ProvideSyncLicenseFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideSyncLicenseFactory(module, vpnRepositoryProvider);
  }

  public static SyncLicense provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // The repository provider is asked once per call. Under the component it returns the one
    // shared repository.
    SyncLicense syncLicense = module.provideSyncLicense(vpnRepositoryProvider.get());
    g_2.a(syncLicense, "Cannot return null from a non-@Nullable @Provides method");
    return syncLicense;
  }

  // Takes an already-built repository and bypasses the provider.
  public static SyncLicense proxyProvideSyncLicense(AppModule instance,
      VpnRepository vpnRepository) {
    SyncLicense syncLicense = instance.provideSyncLicense(vpnRepository);
    g_2.a(syncLicense, "Cannot return null from a non-@Nullable @Provides method");
    return syncLicense;
  }
}
