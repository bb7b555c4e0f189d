package com.dorralia.raftr.mvp.view.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

/**
 * The one click of NotificationsView, its back arrow, bound as ButterKnife's processor would bind
 * it; the view's other views come from its view binding.
 */
public class NotificationsView_ViewBinding implements Unbinder {
  private NotificationsView target;

  private View notificationsBackView;

  public NotificationsView_ViewBinding(NotificationsView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.notifications_back, "method 'onNotificationsBack'");
    notificationsBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNotificationsBack();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    notificationsBackView.setOnClickListener(null);
    notificationsBackView = null;
  }
}
