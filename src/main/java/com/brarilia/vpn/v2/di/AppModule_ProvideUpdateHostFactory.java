package com.brarilia.vpn.v2.di;

import c.c.a.a.e.d.a.g_2;

import client.vpn.core.domain.processor.usecase.UpdateHost;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link UpdateHost} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideUpdateHostFactory implements Factory<UpdateHost> {
  public final AppModule module;

  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideUpdateHostFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public UpdateHost get() {
    // Builds a fresh UpdateHost on every call. The component's DoubleCheck wrapper is what makes
    // it a single instance.
    return provideInstance(module, vpnRepositoryProvider);
  }

  public static AppModule_ProvideUpdateHostFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideUpdateHostFactory(module, vpnRepositoryProvider);
  }

  public static UpdateHost provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // The repository provider is asked once per call. Under the component it yields the same
    // repository the other use cases get.
    UpdateHost updateHost = module.provideUpdateHost(vpnRepositoryProvider.get());
    g_2.a(updateHost, "Cannot return null from a non-@Nullable @Provides method");
    return updateHost;
  }

  // Takes an already-built repository and bypasses the provider.
  public static UpdateHost proxyProvideUpdateHost(AppModule instance, VpnRepository vpnRepository) {
    UpdateHost updateHost = instance.provideUpdateHost(vpnRepository);
    g_2.a(updateHost, "Cannot return null from a non-@Nullable @Provides method");
    return updateHost;
  }
}
