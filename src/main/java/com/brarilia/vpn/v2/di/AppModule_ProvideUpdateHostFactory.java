/*
 * Produces a ProcessUpdateHost by resolving a VpnRepository and handing it to
 * AppModule.provideUpdateHost. provideInstance reads the repository provider on each call, while
 * proxyProvideUpdateHost takes a repository already built. Both paths throw NullPointerException
 * when the module returns null.
 */
package com.brarilia.vpn.v2.di;

import dagger.internal.Preconditions;

import com.brarilia.vpn.v2.launcher.process.ProcessUpdateHost;

import com.brarilia.vpn.v2.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link ProcessUpdateHost} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideUpdateHostFactory implements Factory<ProcessUpdateHost> {
  public final AppModule module;

  // Points, in the component, at the single cached repository provider shared with the three
  // sync-process factories.
  public final Provider<VpnRepository> vpnRepositoryProvider;

  public AppModule_ProvideUpdateHostFactory(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    this.module = module;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public ProcessUpdateHost get() {
    // Builds a fresh ProcessUpdateHost on every call. The component's DoubleCheck wrapper is what makes
    // it a single instance.
    return provideInstance(module, vpnRepositoryProvider);
  }

  // Stores the arguments only; the repository is not requested here.
  public static AppModule_ProvideUpdateHostFactory create(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new AppModule_ProvideUpdateHostFactory(module, vpnRepositoryProvider);
  }

  public static ProcessUpdateHost provideInstance(AppModule module,
      Provider<VpnRepository> vpnRepositoryProvider) {
    // The repository is requested only at this point, so nothing in the repository chain is built
    // until the host process is needed.
    ProcessUpdateHost updateHost = module.provideUpdateHost(vpnRepositoryProvider.get());
    Preconditions.checkNotNull(updateHost, "Cannot return null from a non-@Nullable @Provides method");
    return updateHost;
  }

  // Skips provider lookup and applies the same null check to the module's result.
  public static ProcessUpdateHost proxyProvideUpdateHost(AppModule instance, VpnRepository vpnRepository) {
    ProcessUpdateHost updateHost = instance.provideUpdateHost(vpnRepository);
    Preconditions.checkNotNull(updateHost, "Cannot return null from a non-@Nullable @Provides method");
    return updateHost;
  }
}
