/*
 * Dagger generates this component. The application calls inject() on itself, and the generated
 * builder must receive the Application before build().
 */
package com.brarilia.vpn.v2.di;

import android.app.Application;

import com.brarilia.vpn.BrariliaVPNApplication;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjectionModule;

/**
 * Root component: gives the application its activity injector (DaggerAppComponent).
 */
@Singleton
@Component(modules = {AndroidInjectionModule.class, MainActivityModule.class})
public interface AppComponent {

    // Fills the application's injected members from this component's modules.
    void inject(BrariliaVPNApplication brariliaVPNApplication);

    @Component.Builder
    interface Builder {
        /**
         * Binds the given Application into the graph, so modules can ask for it.
         */
        @BindsInstance
        Builder application(Application application);

        AppComponent build();
    }
}
