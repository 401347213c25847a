/*
 * Builds the dependency graph for the application and its main activity out of nested component
 * classes. Injecting the application gives it an activity injector whose map has one entry:
 * MainActivityNew, mapped to a provider that returns a new subcomponent builder on each call.
 * Injecting that activity gives it a fragment injector, which in turn maps only
 * VpnConnectionFragment to a new fragment subcomponent builder. Injecting the fragment sets
 * nothing. Each subcomponent builder must be seeded with its instance before build, or build
 * throws IllegalStateException.
 */
package com.brarilia.vpn.v2.di;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;

import com.brarilia.vpn.BrariliaVPNApplication;
import com.brarilia.vpn.v2.ui.main.MainActivityNew;
import com.brarilia.vpn.v2.ui.main.fragment.VpnConnectionFragment;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Set by initialize in the constructor; if an injector map were built before that, singletonMap
   * would hold null for MainActivityNew.
   */
  public Provider<MainActivityModule_ContributeMainActivity.MainActivityNewSubcomponent.Builder> mainActivityNewSubcomponentBuilderProvider;

  /**
   * The builder's application field is never read; construction only sets up the provider.
   */
  public DaggerAppComponent(DaggerAppComponent.Builder builder) {
    initialize(builder);

  }

  public static AppComponent.Builder builder() {
    return new DaggerAppComponent.Builder();
  }

  /**
   * Each call makes a new dispatching injector over the one-entry map. The empty second map means
   * no factories are keyed by class name.
   */
  private DispatchingAndroidInjector<Activity> getDispatchingAndroidInjectorOfActivity() {
    return DispatchingAndroidInjector_Factory.newInstance((Map) getMapOfClassOfAndProviderOfFactoryOf(), Collections.emptyMap());
  }

  private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>> getMapOfClassOfAndProviderOfFactoryOf() {
    // The raw Provider cast is needed because the builder type does not match the wildcard factory
    // type at compile time. The builder extends AndroidInjector.Builder and is therefore a factory
    // at run time.
    return Collections.<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>singletonMap(MainActivityNew.class, ((Provider) mainActivityNewSubcomponentBuilderProvider));
  }

  @SuppressWarnings("unchecked")
  private void initialize(final DaggerAppComponent.Builder builder) {
    // get returns a fresh builder every time, so each activity instance is seeded into its own
    // subcomponent and no seed is shared.
    this.mainActivityNewSubcomponentBuilderProvider = new Provider<MainActivityModule_ContributeMainActivity.MainActivityNewSubcomponent.Builder>() {
      @Override
      public MainActivityModule_ContributeMainActivity.MainActivityNewSubcomponent.Builder get() {
        return new MainActivityNewSubcomponentBuilder();
      }
    };
  }

  private BrariliaVPNApplication injectBrariliaVPNApplication(BrariliaVPNApplication instance) {
    // The activity injector is the only field this component sets on the application.
    instance.activityInjector = getDispatchingAndroidInjectorOfActivity();
    return instance;
  }

  @Override
  public void inject(BrariliaVPNApplication brariliaVPNApplication) {
    injectBrariliaVPNApplication(brariliaVPNApplication);
  }

  /**
   * An application must be given before build. A null argument fails at once with
   * NullPointerException rather than later in build.
   */
  private static final class Builder implements AppComponent.Builder {
    public Application application;

    public Builder() {
    }

    @Override
    public DaggerAppComponent.Builder application(Application application) {
      if (application == null) {
        throw new NullPointerException();
      }
      this.application = application;
      return this;
    }

    @Override
    public AppComponent build() {
      if (application == null) {
        // For example, calling build without an application throws "android.app.Application must
        // be set".
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }
  }

  /**
   * AndroidInjector.Builder's create calls seedInstance and then build, so that order is what
   * keeps build from throwing.
   */
  private final class MainActivityNewSubcomponentBuilder extends MainActivityModule_ContributeMainActivity.MainActivityNewSubcomponent.Builder {
    public MainActivityNew seedInstance;

    public MainActivityNewSubcomponentBuilder() {
    }

    @Override
    public MainActivityModule_ContributeMainActivity.MainActivityNewSubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(MainActivityNew.class.getCanonicalName() + " must be set");
      }
      return new MainActivityNewSubcomponentImpl(this);
    }

    @Override
    public void seedInstance(MainActivityNew instance) {
      if (instance == null) {
        throw new NullPointerException();
      }
      this.seedInstance = instance;
    }
  }

  /**
   * One instance exists for each injected activity; its fragment provider is created per activity,
   * not shared with the application component.
   */
  private final class MainActivityNewSubcomponentImpl implements MainActivityModule_ContributeMainActivity.MainActivityNewSubcomponent {
    public Provider<FragmentBuildersModule_ContributeVpnConnectionFragment.VpnConnectionFragmentSubcomponent.Builder> vpnConnectionFragmentSubcomponentBuilderProvider;

    public MainActivityNewSubcomponentImpl(MainActivityNewSubcomponentBuilder builder) {

      initialize(builder);

    }

    /**
     * A new fragment dispatcher is made on every call, mirroring the activity-level one but keyed
     * by Fragment classes.
     */
    private DispatchingAndroidInjector<Fragment> getDispatchingAndroidInjectorOfFragment() {
      return DispatchingAndroidInjector_Factory.newInstance((Map) getMapOfClassOfAndProviderOfFactoryOf(), Collections.emptyMap());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final MainActivityNewSubcomponentBuilder builder) {
      this.vpnConnectionFragmentSubcomponentBuilderProvider = new Provider<FragmentBuildersModule_ContributeVpnConnectionFragment.VpnConnectionFragmentSubcomponent.Builder>() {
        @Override
        public FragmentBuildersModule_ContributeVpnConnectionFragment.VpnConnectionFragmentSubcomponent.Builder get() {
          return new VpnConnectionFragmentSubcomponentBuilder();
        }
      };
    }

    private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> getMapOfClassOfAndProviderOfFactoryOf() {
      return Collections.<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>singletonMap(VpnConnectionFragment.class, ((Provider) vpnConnectionFragmentSubcomponentBuilderProvider));
    }

    private MainActivityNew injectMainActivityNew(MainActivityNew instance) {
      // fragmentInjector is the only activity field this subcomponent sets.
      instance.fragmentInjector = getDispatchingAndroidInjectorOfFragment();
      return instance;
    }

    @Override
    public void inject(MainActivityNew mainActivityNew) {
      injectMainActivityNew(mainActivityNew);
    }

    /**
     * As with the activity builder, seedInstance must come before build; a null seed throws
     * NullPointerException.
     */
    private final class VpnConnectionFragmentSubcomponentBuilder extends FragmentBuildersModule_ContributeVpnConnectionFragment.VpnConnectionFragmentSubcomponent.Builder {
      public VpnConnectionFragment seedInstance;

      public VpnConnectionFragmentSubcomponentBuilder() {
      }

      @Override
      public FragmentBuildersModule_ContributeVpnConnectionFragment.VpnConnectionFragmentSubcomponent build() {
        if (seedInstance == null) {
          throw new IllegalStateException(VpnConnectionFragment.class.getCanonicalName() + " must be set");
        }
        return new VpnConnectionFragmentSubcomponentImpl(this);
      }

      @Override
      public void seedInstance(VpnConnectionFragment instance) {
        if (instance == null) {
          throw new NullPointerException();
        }
        this.seedInstance = instance;
      }
    }

    /**
     * The builder is not kept and inject leaves the fragment unchanged, so this subcomponent only
     * ends the injection chain.
     */
    private final class VpnConnectionFragmentSubcomponentImpl implements FragmentBuildersModule_ContributeVpnConnectionFragment.VpnConnectionFragmentSubcomponent {
      public VpnConnectionFragmentSubcomponentImpl(VpnConnectionFragmentSubcomponentBuilder builder) {
      }

      @Override
      public void inject(VpnConnectionFragment vpnConnectionFragment) {
      }
    }
  }
}
