package com.brarilia.vpn.v2.di;

import android.app.Application;

import com.brarilia.vpn.v2.launcher.ActionProcessorHolder;

import kotlin.Metadata;

@Metadata(d1 = {"\0\u0018\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\bg\u0018\u00002\u00020\u0001:\u0001\u0006J\u0010\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u0005H&\u00a8\u0006\u0007"}, d2 = {"Lcom/brarilia/vpn/v2/di/ActionProcessorHolderComponent;", "", "inject", "", "actionProcessorHolder", "Lcom/brarilia/vpn/v2/launcher/ActionProcessorHolder;", "Builder", "app_release"}, k = 1, mv = {1, 1, 15})
public abstract interface ActionProcessorHolderComponent {

    public abstract void inject(@org.jetbrains.annotations.NotNull()
                                ActionProcessorHolder actionProcessorHolder);

    @Metadata(d1 = {"\0\u0016\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\bg\u0018\u00002\u00020\u0001J\u0010\u0010\u0002\u001a\u00020\u00002\u0006\u0010\u0002\u001a\u00020\u0003H'J\b\u0010\u0004\u001a\u00020\u0005H&\u00a8\u0006\u0006"}, d2 = {"Lcom/brarilia/vpn/v2/di/ActionProcessorHolderComponent$Builder;", "", "application", "Landroid/app/Application;", "build", "Lcom/brarilia/vpn/v2/di/ActionProcessorHolderComponent;", "app_release"}, k = 1, mv = {1, 1, 15})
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
