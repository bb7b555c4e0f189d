/*
 * Connects the copy-address and open-location buttons of UserAddressBottomSheetFragment to its two
 * click handlers and removes those links on unbind. The constructor looks up each view once, keeps
 * it in a field and gives it a debouncing listener. unbind may run only once and throws
 * IllegalStateException after that.
 */
package com.dorralia.raftr.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

public class UserAddressBottomSheetFragment_ViewBinding implements Unbinder {
  private UserAddressBottomSheetFragment target;

  private View view7f0a0511;

  private View view7f0a0bbd;

  public UserAddressBottomSheetFragment_ViewBinding(final UserAddressBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    // If either id is missing from source, findRequiredView throws and names the handler the view
    // was meant for.
    view = Utils.findRequiredView(source, R.id.copy_address_button, "method 'onCopyAddressClicked'");
    view7f0a0511 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCopyAddressClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.open_location_button, "method 'onOpenLocationClicked'");
    view7f0a0bbd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenLocationClicked();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f0a0511.setOnClickListener(null);
    view7f0a0511 = null;
    view7f0a0bbd.setOnClickListener(null);
    view7f0a0bbd = null;
  }
}
