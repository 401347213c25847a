/*
 * Declares the VpnConnectionFragment subcomponent and its abstract builder, which
 * DaggerAppComponent subclasses. Because Builder extends AndroidInjector.Builder, each builder is
 * an AndroidInjector.Factory that seeds the fragment and then builds.
 */
package com.brarilia.vpn.v2.di;

import androidx.fragment.app.Fragment;

import com.brarilia.vpn.v2.ui.main.fragment.VpnConnectionFragment;

import dagger.android.AndroidInjector;

public abstract class FragmentBuildersModule_ContributeVpnConnectionFragment {
  public abstract AndroidInjector.Factory<? extends Fragment> bindAndroidInjectorFactory(VpnConnectionFragmentSubcomponent.Builder builder);

  public interface VpnConnectionFragmentSubcomponent extends AndroidInjector<VpnConnectionFragment> {
    abstract class Builder extends AndroidInjector.Builder<VpnConnectionFragment> {}
  }
}
