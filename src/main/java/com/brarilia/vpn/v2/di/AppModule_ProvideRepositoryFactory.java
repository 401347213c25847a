/*
 * Supplies a VpnRepository by pulling a service, three DAOs and a TrafficController from their
 * providers and handing them to AppModule.provideRepository. get() delegates to the static
 * provideInstance, which resolves every provider at call time. proxyProvideRepository instead
 * takes objects the caller already holds. Both paths reject a null result from the module, so a
 * repository returned from here is never null. The factory keeps no cache of its own, so each
 * get() asks the module again.
 */
package com.brarilia.vpn.v2.di;

import dagger.internal.Preconditions;

import com.brarilia.vpn.util.TrafficController;

import com.brarilia.vpn.v2.repository.VpnRepository;
import com.brarilia.vpn.v2.repository.local.db.HostsDao;
import com.brarilia.vpn.v2.repository.local.db.LicenseDao;
import com.brarilia.vpn.v2.repository.local.db.TrafficDao;
import com.brarilia.vpn.v2.repository.remote.retrofit.BrariliaService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link VpnRepository} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideRepositoryFactory implements Factory<VpnRepository> {
  // Module whose provideRepository does the actual construction; in the component the same module
  // instance is passed to every sibling factory.
  public final AppModule module;

  public final Provider<BrariliaService> brariliaServiceProvider;

  public final Provider<HostsDao> hostsDaoProvider;

  public final Provider<TrafficDao> trafficDaoProvider;

  public final Provider<LicenseDao> licenseDaoProvider;

  // Supplies the TrafficController that AppModule_ProvideTrafficControllerFactory produces.
  public final Provider<TrafficController> trafficControllerProvider;

  public AppModule_ProvideRepositoryFactory(AppModule module,
      Provider<BrariliaService> brariliaServiceProvider, Provider<HostsDao> hostsDaoProvider,
      Provider<TrafficDao> trafficDaoProvider, Provider<LicenseDao> licenseDaoProvider,
      Provider<TrafficController> trafficControllerProvider) {
    this.module = module;
    this.brariliaServiceProvider = brariliaServiceProvider;
    this.hostsDaoProvider = hostsDaoProvider;
    this.trafficDaoProvider = trafficDaoProvider;
    this.licenseDaoProvider = licenseDaoProvider;
    this.trafficControllerProvider = trafficControllerProvider;
  }

  @Override
  public VpnRepository get() {
    // Providers are resolved here rather than in the constructor, so the service and DAOs are not
    // created until a repository is first requested.
    return provideInstance(module, brariliaServiceProvider, hostsDaoProvider, trafficDaoProvider, licenseDaoProvider, trafficControllerProvider);
  }

  public static AppModule_ProvideRepositoryFactory create(AppModule module,
      Provider<BrariliaService> brariliaServiceProvider, Provider<HostsDao> hostsDaoProvider,
      Provider<TrafficDao> trafficDaoProvider, Provider<LicenseDao> licenseDaoProvider,
      Provider<TrafficController> trafficControllerProvider) {
    return new AppModule_ProvideRepositoryFactory(module, brariliaServiceProvider, hostsDaoProvider, trafficDaoProvider, licenseDaoProvider, trafficControllerProvider);
  }

  public static VpnRepository provideInstance(AppModule module,
      Provider<BrariliaService> brariliaServiceProvider, Provider<HostsDao> hostsDaoProvider,
      Provider<TrafficDao> trafficDaoProvider, Provider<LicenseDao> licenseDaoProvider,
      Provider<TrafficController> trafficControllerProvider) {
    // The providers' get() calls run in argument order, service first and TrafficController last;
    // the five parameter types all differ, so a mismatched order would not compile.
    VpnRepository repository = module.provideRepository(brariliaServiceProvider.get(), hostsDaoProvider.get(), trafficDaoProvider.get(), licenseDaoProvider.get(), trafficControllerProvider.get());
    // Preconditions.checkNotNull throws NullPointerException with this message when the module
    // returns null, so the failure shows up here rather than later in a consumer.
    Preconditions.checkNotNull(repository, "Cannot return null from a non-@Nullable @Provides method");
    return repository;
  }

  // Same construction as provideInstance, but with dependencies already resolved, so no provider
  // is touched.
  public static VpnRepository proxyProvideRepository(AppModule instance,
      BrariliaService brariliaService, HostsDao hostsDao, TrafficDao trafficDao, LicenseDao licenseDao,
      TrafficController trafficController) {
    VpnRepository repository = instance.provideRepository(brariliaService, hostsDao, trafficDao, licenseDao, trafficController);
    Preconditions.checkNotNull(repository, "Cannot return null from a non-@Nullable @Provides method");
    return repository;
  }
}
