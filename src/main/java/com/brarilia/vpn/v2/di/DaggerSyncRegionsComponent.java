/*
 * Component for ProcessSyncRegions that holds no state; inject does nothing, so the object passed
 * in is left unchanged. create and builder().build() produce equivalent instances. appModule only
 * rejects null and otherwise discards its argument.
 */
package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.launcher.process.ProcessSyncRegions;

public final class DaggerSyncRegionsComponent implements SyncRegionsComponent {
  public DaggerSyncRegionsComponent(Builder builder) {

  }

  public static Builder builder() {
    return new Builder();
  }

  public static SyncRegionsComponent create() {
    return new Builder().build();
  }

  @Override
  public void inject(ProcessSyncRegions processSyncRegions) {
  }

  public static final class Builder {
    public Builder() {
    }

    /**
     * @deprecated The module instance is not used by the component.
     */
    @Deprecated
    public Builder appModule(AppModule appModule) {
      if (appModule == null) {
        throw new NullPointerException();
      }
      return this;
    }

    public SyncRegionsComponent build() {
      return new DaggerSyncRegionsComponent(this);
    }
  }
}
