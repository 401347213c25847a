/*
 * Declares the launcher screen's view binding. It holds seven views taken from the inflated layout
 * by id, and three nullable variables that the concrete subclass stores through the abstract
 * setters. Callers get an instance from inflate and set the presenter and traffic; the subclass
 * then pushes their values into the views. The getters only read back what was last set, and they
 * return null before any setter has run.
 */
package com.brarilia.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brarilia.vpn.R;
import com.brarilia.vpn.v2.repository.LicenseRequestFactory;
import com.brarilia.vpn.v2.repository.vo.Traffic;
import com.brarilia.vpn.v2.ui.main.fragment.presenter.VpnConnectionPresenter;

/**
 * Binding of layout fragment_launcher (as the data-binding generator writes it): its views with ids and
 * the variables licenseRequestFactory, presenter and traffic.
 */
public abstract class FragmentLauncherBinding extends ViewDataBinding {
  /**
   * The views are assigned once in the constructor and are final, so a binding always refers to
   * the views of the one layout it was created from.
   */
  @NonNull
  public final TextView v2ChangeLocation;

  @NonNull
  public final TextView v2ConnectionStatus;

  @NonNull
  public final TextView v2EnableVPN;

  @NonNull
  public final View v2ImageDrawer;

  @NonNull
  public final View v2RoundConnectAnimation;

  @NonNull
  public final TextView v2Traffic;

  @NonNull
  public final View v2TrialLayoutTop;

  /**
   * This stays null until setLicenseRequestFactory is called; the concrete subclass stores it but
   * never reads it when it binds the views.
   */
  @Nullable
  protected LicenseRequestFactory mLicenseRequestFactory;

  @Nullable
  protected VpnConnectionPresenter mPresenter;

  @Nullable
  protected Traffic mTraffic;

  /**
   * _localFieldCount is handed to ViewDataBinding unchanged; FragmentLauncherBindingImpl passes 0,
   * and the views arrive already looked up by the caller.
   */
  protected FragmentLauncherBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView v2ChangeLocation, TextView v2ConnectionStatus, TextView v2EnableVPN, View v2ImageDrawer,
      View v2RoundConnectAnimation, TextView v2Traffic, View v2TrialLayoutTop) {
    super(_bindingComponent, _root, _localFieldCount);
    this.v2ChangeLocation = v2ChangeLocation;
    this.v2ConnectionStatus = v2ConnectionStatus;
    this.v2EnableVPN = v2EnableVPN;
    this.v2ImageDrawer = v2ImageDrawer;
    this.v2RoundConnectAnimation = v2RoundConnectAnimation;
    this.v2Traffic = v2Traffic;
    this.v2TrialLayoutTop = v2TrialLayoutTop;
  }

  public abstract void setLicenseRequestFactory(@Nullable LicenseRequestFactory licenseRequestFactory);

  @Nullable
  public LicenseRequestFactory getLicenseRequestFactory() {
    return mLicenseRequestFactory;
  }

  public abstract void setPresenter(@Nullable VpnConnectionPresenter presenter);

  @Nullable
  public VpnConnectionPresenter getPresenter() {
    return mPresenter;
  }

  public abstract void setTraffic(@Nullable Traffic traffic);

  @Nullable
  public Traffic getTraffic() {
    return mTraffic;
  }

  @NonNull
  public static FragmentLauncherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_launcher, root, attachToRoot);
  }
}
