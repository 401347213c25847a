/*
 * Wires the dependency graph that fills an ActionProcessorHolder with four process objects. A
 * Builder collects the Application and defaults the AppModule, the constructor turns these into a
 * chain of providers, and inject() reads the four process providers into the holder's fields.
 * Every provider except the Application one is wrapped in DoubleCheck, so each object is built at
 * most once per component, lazily on first request, and later injections reuse it.
 */
package com.brarilia.vpn.v2.di;

import android.app.Application;

import com.brarilia.vpn.v2.launcher.ActionProcessorHolder;
import com.brarilia.vpn.v2.launcher.process.ProcessSyncLicense;
import com.brarilia.vpn.v2.launcher.process.ProcessSyncRegions;
import com.brarilia.vpn.v2.launcher.process.ProcessSyncTraffic;
import com.brarilia.vpn.v2.launcher.process.ProcessUpdateHost;
import com.brarilia.vpn.util.TrafficController;

import com.brarilia.vpn.v2.repository.VpnRepository;
import com.brarilia.vpn.v2.repository.local.db.HostsDao;
import com.brarilia.vpn.v2.repository.local.db.LicenseDao;
import com.brarilia.vpn.v2.repository.local.db.TrafficDao;
import com.brarilia.vpn.v2.repository.local.db.VpnDb;
import com.brarilia.vpn.v2.repository.remote.retrofit.BrariliaService;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class DaggerActionProcessorHolderComponent implements ActionProcessorHolderComponent {
  public Provider<BrariliaService> provideBrariliaServiceProvider;

  public Provider<Application> applicationProvider;

  public Provider<VpnDb> provideDbProvider;

  public Provider<HostsDao> provideHostDaoProvider;

  public Provider<TrafficDao> provideTrafficDaoProvider;

  public Provider<LicenseDao> provideLicenseDaoProvider;

  public Provider<TrafficController> provideTrafficControllerProvider;

  public Provider<VpnRepository> provideRepositoryProvider;

  public Provider<ProcessSyncLicense> provideSyncLicenseProvider;

  public Provider<ProcessSyncRegions> provideSyncRegionsProvider;

  public Provider<ProcessSyncTraffic> provideSyncTrafficProvider;

  public Provider<ProcessUpdateHost> provideUpdateHostProvider;

  /**
   * All wiring happens in initialize; no object in the graph is created until some provider's
   * get() is called.
   */
  public DaggerActionProcessorHolderComponent(Builder builder) {
    initialize(builder);

  }

  /**
   * Returns the builder through its interface type, since the Builder class itself is private.
   */
  public static ActionProcessorHolderComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory captures the provider fields passed to it at this moment, so each
   * provider must be assigned before any line that uses it. For example, provideDbProvider must
   * come before the three DAO providers, and the repository provider before the four process
   * providers; reordering would pass a null provider into a factory.
   */
  private void initialize(final Builder builder) {
    this.provideBrariliaServiceProvider = DoubleCheck.provider(AppModule_ProvideBrariliaServiceFactory.create(builder.appModule));
    // Not wrapped in DoubleCheck because InstanceFactory already returns the single Application
    // held by the builder.
    this.applicationProvider = InstanceFactory.create(builder.application);
    this.provideDbProvider = DoubleCheck.provider(AppModule_ProvideDbFactory.create(builder.appModule, applicationProvider));
    this.provideHostDaoProvider = DoubleCheck.provider(AppModule_ProvideHostDaoFactory.create(builder.appModule, provideDbProvider));
    this.provideTrafficDaoProvider = DoubleCheck.provider(AppModule_ProvideTrafficDaoFactory.create(builder.appModule, provideDbProvider));
    this.provideLicenseDaoProvider = DoubleCheck.provider(AppModule_ProvideLicenseDaoFactory.create(builder.appModule, provideDbProvider));
    this.provideTrafficControllerProvider = DoubleCheck.provider(AppModule_ProvideTrafficControllerFactory.create(builder.appModule, applicationProvider));
    // Each of the five inputs is DoubleCheck-wrapped, so the repository receives the same DAO,
    // service and controller objects that any other consumer of these providers would get.
    this.provideRepositoryProvider = DoubleCheck.provider(AppModule_ProvideRepositoryFactory.create(builder.appModule, provideBrariliaServiceProvider, provideHostDaoProvider, provideTrafficDaoProvider, provideLicenseDaoProvider, provideTrafficControllerProvider));
    // All four process factories receive this same repository provider, so the processes share one
    // repository instance.
    this.provideSyncLicenseProvider = DoubleCheck.provider(AppModule_ProvideSyncLicenseFactory.create(builder.appModule, provideRepositoryProvider));
    this.provideSyncRegionsProvider = DoubleCheck.provider(AppModule_ProvideSyncRegionsFactory.create(builder.appModule, provideRepositoryProvider));
    this.provideSyncTrafficProvider = DoubleCheck.provider(AppModule_ProvideSyncTrafficFactory.create(builder.appModule, provideRepositoryProvider));
    this.provideUpdateHostProvider = DoubleCheck.provider(AppModule_ProvideUpdateHostFactory.create(builder.appModule, provideRepositoryProvider));
  }

  @Override
  public void inject(ActionProcessorHolder actionProcessorHolder) {
    injectActionProcessorHolder(actionProcessorHolder);
  }

  /**
   * The first call triggers construction of the whole chain, from the service and database up to
   * the repository; later calls on the same component assign the cached objects.
   */
  private ActionProcessorHolder injectActionProcessorHolder(ActionProcessorHolder instance) {
    instance.syncLicense = provideSyncLicenseProvider.get();
    instance.syncRegions = provideSyncRegionsProvider.get();
    instance.syncTraffic = provideSyncTrafficProvider.get();
    instance.updateHost = provideUpdateHostProvider.get();
    return instance;
  }

  /**
   * This builder has no setter for appModule; build() fills it with a new AppModule while it is
   * still null.
   */
  private static final class Builder implements ActionProcessorHolderComponent.Builder {
    public AppModule appModule;

    public Application application;

    public Builder() {}

    @Override
    public Builder application(Application application) {
      // Rejects null at the call site, so a missing Application is reported where it was passed
      // instead of deep inside the graph.
      if (application == null) {
        throw new NullPointerException();
      }
      this.application = application;
      return this;
    }

    @Override
    public ActionProcessorHolderComponent build() {
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      // application() is the one required call; build() without it throws instead of producing a
      // graph whose Application provider would be empty.
      if (application == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerActionProcessorHolderComponent(this);
    }
  }
}
