/*
 * Builds VpnRepository instances for a Dagger graph: create stores five javax.inject Providers,
 * and each get call pulls one value from every provider and passes them to the VpnRepository
 * constructor. provideInstance does the pulling from providers. newVpnRepository takes
 * dependencies that are already built, so a caller holding plain objects can skip the providers.
 */
package com.brarilia.vpn.v2.repository;

import com.brarilia.vpn.util.TrafficController;

import com.brarilia.vpn.v2.repository.local.db.HostsDao;
import com.brarilia.vpn.v2.repository.local.db.LicenseDao;
import com.brarilia.vpn.v2.repository.local.db.TrafficDao;
import com.brarilia.vpn.v2.repository.remote.retrofit.BrariliaService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VpnRepository_Factory implements Factory<VpnRepository> {
  /**
   * The providers are held, not resolved, at construction. Values are fetched only inside get, so
   * each provider's own scoping decides whether instances are shared.
   */
  public final Provider<BrariliaService> brariliaServiceProvider;

  public final Provider<HostsDao> hostsDaoProvider;

  public final Provider<TrafficDao> trafficDaoProvider;

  public final Provider<LicenseDao> licenseDaoProvider;

  /**
   * This provider supplies the TrafficController that becomes the fifth VpnRepository
   * constructor argument.
   */
  public final Provider<TrafficController> trafficControllerProvider;

  public VpnRepository_Factory(Provider<BrariliaService> brariliaServiceProvider,
      Provider<HostsDao> hostsDaoProvider, Provider<TrafficDao> trafficDaoProvider,
      Provider<LicenseDao> licenseDaoProvider, Provider<TrafficController> trafficControllerProvider) {
    this.brariliaServiceProvider = brariliaServiceProvider;
    this.hostsDaoProvider = hostsDaoProvider;
    this.trafficDaoProvider = trafficDaoProvider;
    this.licenseDaoProvider = licenseDaoProvider;
    this.trafficControllerProvider = trafficControllerProvider;
  }

  /**
   * Every call builds a new VpnRepository and nothing here caches it, so any sharing has to come
   * from the provider values or an enclosing scope.
   */
  @Override
  public VpnRepository get() {
    return provideInstance(brariliaServiceProvider, hostsDaoProvider, trafficDaoProvider, licenseDaoProvider, trafficControllerProvider);
  }

  /**
   * Static entry point equivalent to the constructor; it only wraps the five providers.
   */
  public static VpnRepository_Factory create(Provider<BrariliaService> brariliaServiceProvider,
      Provider<HostsDao> hostsDaoProvider, Provider<TrafficDao> trafficDaoProvider,
      Provider<LicenseDao> licenseDaoProvider, Provider<TrafficController> trafficControllerProvider) {
    return new VpnRepository_Factory(brariliaServiceProvider, hostsDaoProvider, trafficDaoProvider, licenseDaoProvider, trafficControllerProvider);
  }

  public static VpnRepository newVpnRepository(BrariliaService brariliaService, HostsDao hostsDao,
      TrafficDao trafficDao, LicenseDao licenseDao, TrafficController licenseType) {
    return new VpnRepository(brariliaService, hostsDao, trafficDao, licenseDao, licenseType);
  }

  /**
   * Providers are resolved in constructor order: service, hosts DAO, traffic DAO, license DAO,
   * then traffic controller. An exception from any provider's get propagates, and no repository is
   * built.
   */
  public static VpnRepository provideInstance(Provider<BrariliaService> brariliaServiceProvider,
      Provider<HostsDao> hostsDaoProvider, Provider<TrafficDao> trafficDaoProvider,
      Provider<LicenseDao> licenseDaoProvider, Provider<TrafficController> trafficControllerProvider) {
    return new VpnRepository(brariliaServiceProvider.get(), hostsDaoProvider.get(), trafficDaoProvider.get(), licenseDaoProvider.get(), trafficControllerProvider.get());
  }
}
