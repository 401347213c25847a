/*
 * Produces a TrafficController by giving the Application from its provider to
 * AppModule.provideTrafficController. provideInstance resolves the Application at call time, while
 * proxyProvideTrafficController accepts it directly. Both throw NullPointerException if the module
 * returns null. In the component this factory feeds the repository factory.
 */
package com.brarilia.vpn.v2.di;

import android.app.Application;

import dagger.internal.Preconditions;

import com.brarilia.vpn.util.TrafficController;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link TrafficController} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideTrafficControllerFactory implements Factory<TrafficController> {
  public final AppModule module;

  // The component backs this with an InstanceFactory, which returns the one Application passed to
  // the builder on every get().
  public final Provider<Application> appProvider;

  public AppModule_ProvideTrafficControllerFactory(AppModule module,
      Provider<Application> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public TrafficController get() {
    // Creates a new TrafficController on every call unless the factory is wrapped in DoubleCheck, as the
    // component does.
    return provideInstance(module, appProvider);
  }

  // Only records the module and provider; no controller is built here.
  public static AppModule_ProvideTrafficControllerFactory create(AppModule module,
      Provider<Application> appProvider) {
    return new AppModule_ProvideTrafficControllerFactory(module, appProvider);
  }

  public static TrafficController provideInstance(AppModule module, Provider<Application> appProvider) {
    // The controller is built only when requested, and in the component that happens the first
    // time the repository is created.
    TrafficController trafficController = module.provideTrafficController(appProvider.get());
    Preconditions.checkNotNull(trafficController, "Cannot return null from a non-@Nullable @Provides method");
    return trafficController;
  }

  // Variant for callers that already have the Application in hand; the null rejection is
  // unchanged.
  public static TrafficController proxyProvideTrafficController(AppModule instance, Application app) {
    TrafficController trafficController = instance.provideTrafficController(app);
    Preconditions.checkNotNull(trafficController, "Cannot return null from a non-@Nullable @Provides method");
    return trafficController;
  }
}
