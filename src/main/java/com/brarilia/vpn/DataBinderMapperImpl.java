package com.brarilia.vpn;

import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brarilia.vpn.databinding.FragmentLauncherBindingImpl;

/**
 * Maps the app's data-binding layouts to their binding classes (as the data-binding generator does).
 */
public class DataBinderMapperImpl implements DataBindingUtil.DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(View view, int layoutId) {
    if (layoutId == R.layout.fragment_launcher) {
      return new FragmentLauncherBindingImpl(null, view);
    }
    throw new IllegalArgumentException("No binding for layout " + view.getResources().getResourceName(layoutId));
  }
}
