/*
 * Connects the mute-forever row of a MuteUntilBottomSheetFragment to onMuteForeverClicked through
 * a debouncing click listener, and detaches it on unbind. The row is looked up by id under source
 * and kept in a field so unbind can clear its listener.
 */
package com.dorralia.raftr.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

public class MuteUntilBottomSheetFragment_ViewBinding implements Unbinder {
  private MuteUntilBottomSheetFragment target;

  private View view7f0b0410;

  public MuteUntilBottomSheetFragment_ViewBinding(final MuteUntilBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.mute_forever_container, "method 'onMuteForeverClicked'");
    view7f0b0410 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteForeverClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Only the first unbind succeeds; later calls throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f0b0410.setOnClickListener(null);
    view7f0b0410 = null;
  }
}
