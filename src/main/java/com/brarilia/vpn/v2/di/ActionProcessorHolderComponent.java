/*
 * Describes injection into an ActionProcessorHolder through a Dagger subcomponent builder.
 * application() binds the given Application instance with @BindsInstance and must be called before
 * build().
 */
package com.brarilia.vpn.v2.di;

import android.app.Application;

import com.brarilia.vpn.v2.launcher.ActionProcessorHolder;

public interface ActionProcessorHolderComponent {

    void inject(@org.jetbrains.annotations.NotNull()
                                ActionProcessorHolder actionProcessorHolder);

    @dagger.Subcomponent.Builder()
    interface Builder {

        @org.jetbrains.annotations.NotNull()
        @dagger.BindsInstance()
        ActionProcessorHolderComponent.Builder application(@org.jetbrains.annotations.NotNull()
                                                                                   Application application);

        @org.jetbrains.annotations.NotNull()
        ActionProcessorHolderComponent build();
    }
}
