/*
 * Binds the mark-as-read and notification-settings buttons of a MessagesOptionsBottomSheetFragment
 * to its two click handlers. Each view is found by id under source, stored, and given a debouncing
 * listener that calls the target. unbind nulls the target, then detaches both listeners.
 */
package com.dorralia.raftr.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

public final class MessagesOptionsBottomSheetFragment_ViewBinding implements Unbinder {
  private MessagesOptionsBottomSheetFragment target;

  private View view7f0b08e5;

  private View view7f0b06db;

  /**
   * There is no single-argument form, so the caller must pass the inflated root as source.
   */
  public MessagesOptionsBottomSheetFragment_ViewBinding(final MessagesOptionsBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.mark_read_button, "method 'onMarkAsReadClicked'");
    view7f0b08e5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMarkAsReadClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.notifications_settings_button, "method 'onNotificationsSettingsClicked'");
    view7f0b06db = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNotificationsSettingsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Throws on a repeat call, since target is already null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f0b08e5.setOnClickListener(null);
    view7f0b08e5 = null;
    view7f0b06db.setOnClickListener(null);
    view7f0b06db = null;
  }
}
