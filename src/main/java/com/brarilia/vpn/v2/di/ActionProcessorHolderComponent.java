package com.brarilia.vpn.v2.di;

import android.app.Application;

import com.brarilia.vpn.v2.launcher.ActionProcessorHolder;

import kotlin.Metadata;

public abstract interface ActionProcessorHolderComponent {

    public abstract void inject(@org.jetbrains.annotations.NotNull()
                                ActionProcessorHolder actionProcessorHolder);

    @dagger.Subcomponent.Builder()
    public static abstract interface Builder {

        @org.jetbrains.annotations.NotNull()
        @dagger.BindsInstance()
        public abstract ActionProcessorHolderComponent.Builder application(@org.jetbrains.annotations.NotNull()
                                                                                   Application application);

        @org.jetbrains.annotations.NotNull()
        public abstract ActionProcessorHolderComponent build();
    }
}
