/*
 * Fills the launcher views from two of the three variables. Setting the presenter or the traffic
 * schedules a rebind, and executeBindings then copies the status text, the button text and the
 * ring tint from the presenter and builds the traffic line from the traffic. The licence request
 * factory is only stored. A null presenter leaves its views as they were, while null traffic hides
 * the traffic line.
 */
package com.brarilia.vpn.databinding;

import android.content.res.ColorStateList;
import android.text.format.Formatter;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.brarilia.vpn.BR;
import com.brarilia.vpn.R;
import com.brarilia.vpn.v2.repository.LicenseRequestFactory;
import com.brarilia.vpn.v2.repository.vo.Traffic;
import com.brarilia.vpn.v2.ui.main.fragment.presenter.VpnConnectionPresenter;

/**
 * The bindings of fragment_launcher: the presenter gives the status text, the button text and colour;
 * the traffic gives the traffic line.
 */
public class FragmentLauncherBindingImpl extends FragmentLauncherBinding {

  public FragmentLauncherBindingImpl(Object bindingComponent, View root) {
    // Each view is looked up by id on the root and passed to the base constructor together with a
    // local field count of 0.
    super(bindingComponent, root, 0,
        (android.widget.TextView) root.findViewById(R.id.v2ChangeLocation),
        (android.widget.TextView) root.findViewById(R.id.v2ConnectionStatus),
        (android.widget.TextView) root.findViewById(R.id.v2EnableVPN),
        root.findViewById(R.id.v2ImageDrawer),
        root.findViewById(R.id.v2RoundConnectAnimation),
        (android.widget.TextView) root.findViewById(R.id.v2Traffic),
        root.findViewById(R.id.v2TrialLayoutTop));
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Returns true only for the three variables this layout declares; any other id returns false
    // and changes nothing.
    if (BR.licenseRequestFactory == variableId) {
      setLicenseRequestFactory((LicenseRequestFactory) variable);
    } else if (BR.presenter == variableId) {
      setPresenter((VpnConnectionPresenter) variable);
    } else if (BR.traffic == variableId) {
      setTraffic((Traffic) variable);
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void setLicenseRequestFactory(@Nullable LicenseRequestFactory licenseRequestFactory) {
    this.mLicenseRequestFactory = licenseRequestFactory;
  }

  @Override
  public void setPresenter(@Nullable VpnConnectionPresenter presenter) {
    this.mPresenter = presenter;
    // requestRebind schedules executeBindings instead of running it, so the views change on the
    // next binding pass rather than inside this call.
    requestRebind();
  }

  @Override
  public void setTraffic(@Nullable Traffic traffic) {
    this.mTraffic = traffic;
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    // The fields are read into locals once, so the whole pass uses the same presenter and traffic
    // even if a setter runs meanwhile.
    VpnConnectionPresenter presenter = mPresenter;
    Traffic traffic = mTraffic;
    if (presenter != null) {
      v2ConnectionStatus.setText(presenter.getStatusText());
      v2EnableVPN.setText(presenter.getButtonText());
      // getButtonColor is used as a colour resource id; it is resolved against the root's context
      // and applied to the connect animation as a single-colour tint.
      ViewCompat.setBackgroundTintList(v2RoundConnectAnimation,
          ColorStateList.valueOf(ContextCompat.getColor(getRoot().getContext(), presenter.getButtonColor())));
    }
    if (traffic != null) {
      android.content.Context context = getRoot().getContext();
      String used = Formatter.formatShortFileSize(context, traffic.getUsed());
      // A limit above 0 fills the limited text with the used amount and the limit, both formatted
      // as short file sizes. A limit of 0 or below uses the unlimited text with only the used
      // amount.
      v2Traffic.setText(traffic.getLimit() > 0
          ? context.getString(R.string.v2_traffic_limited, used, Formatter.formatShortFileSize(context, traffic.getLimit()))
          : context.getString(R.string.v2_traffic_unlimited, used));
      v2Traffic.setVisibility(View.VISIBLE);
    } else {
      // With no traffic object the line is GONE, so it also takes no space in the layout.
      v2Traffic.setVisibility(View.GONE);
    }
  }
}
