/*
 * Declares the MainActivityNew subcomponent and its abstract builder, which DaggerAppComponent
 * subclasses. Because Builder extends AndroidInjector.Builder, each builder serves as the
 * activity's AndroidInjector.Factory.
 */
package com.brarilia.vpn.v2.di;

import android.app.Activity;

import com.brarilia.vpn.v2.ui.main.MainActivityNew;

import dagger.android.AndroidInjector;

public abstract class MainActivityModule_ContributeMainActivity {
  public abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(MainActivityNewSubcomponent.Builder builder);

  public interface MainActivityNewSubcomponent extends AndroidInjector<MainActivityNew> {
    abstract class Builder extends AndroidInjector.Builder<MainActivityNew> {}
  }
}
