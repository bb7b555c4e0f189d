/*
 * Binds the three display views and two buttons of UserCheckedInBottomSheetFragment. The
 * constructor writes the title, image and method-time views straight into the fragment's
 * package-visible fields, and links each button to its click handler through a debouncing
 * listener. unbind clears those fields and listeners once, and throws if called again.
 */
package com.dorralia.raftr.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

public class UserCheckedInBottomSheetFragment_ViewBinding implements Unbinder {
  private UserCheckedInBottomSheetFragment target;

  private View view7f0a0509;

  private View view7f0a0474;

  public UserCheckedInBottomSheetFragment_ViewBinding(final UserCheckedInBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view is not of the given class,
    // so the layout must hold a TextView or ImageView under each id.
    target.nameCheckedIn = Utils.findRequiredViewAsType(source, R.id.checked_in_title, "field 'nameCheckedIn'", TextView.class);
    target.userImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'userImage'", ImageView.class);
    target.methodTimeCheckedIn = Utils.findRequiredViewAsType(source, R.id.checked_in_method_time, "field 'methodTimeCheckedIn'", TextView.class);
    view = Utils.findRequiredView(source, R.id.continue_scanning_button, "method 'onContinueScanningClicked'");
    view7f0a0509 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueScanningClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_camera_button, "method 'onCloseCameraClicked'");
    view7f0a0474 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseCameraClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // The field is copied to a local so that the fragment's view fields can still be cleared after
    // the field is set to null.
    UserCheckedInBottomSheetFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nameCheckedIn = null;
    target.userImage = null;
    target.methodTimeCheckedIn = null;

    view7f0a0509.setOnClickListener(null);
    view7f0a0509 = null;
    view7f0a0474.setOnClickListener(null);
    view7f0a0474 = null;
  }
}
