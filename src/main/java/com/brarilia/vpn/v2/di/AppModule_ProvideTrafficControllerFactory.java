package com.brarilia.vpn.v2.di;

import android.app.Application;

import c.c.a.a.e.d.a.g_2;

import client.vpn.core.traffic.LicenseType;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A Dagger generated factory class used to create instances of {@link LicenseType} objects.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideTrafficControllerFactory implements Factory<LicenseType> {
  public final AppModule module;

  public final Provider<Application> appProvider;

  public AppModule_ProvideTrafficControllerFactory(AppModule module,
      Provider<Application> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public LicenseType get() {
    // Creates a new LicenseType on every call unless the factory is wrapped in DoubleCheck, as the
    // component does.
    return provideInstance(module, appProvider);
  }

  public static AppModule_ProvideTrafficControllerFactory create(AppModule module,
      Provider<Application> appProvider) {
    return new AppModule_ProvideTrafficControllerFactory(module, appProvider);
  }

  public static LicenseType provideInstance(AppModule module, Provider<Application> appProvider) {
    // In the component, appProvider hands back the Application given to Builder.application, which
    // never accepts null.
    LicenseType trafficController = module.provideTrafficController(appProvider.get());
    g_2.a(trafficController, "Cannot return null from a non-@Nullable @Provides method");
    return trafficController;
  }

  // Takes an Application directly and bypasses the provider.
  public static LicenseType proxyProvideTrafficController(AppModule instance, Application app) {
    LicenseType trafficController = instance.provideTrafficController(app);
    g_2.a(trafficController, "Cannot return null from a non-@Nullable @Provides method");
    return trafficController;
  }
}
