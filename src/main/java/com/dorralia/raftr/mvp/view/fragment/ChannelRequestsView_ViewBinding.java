/*
 * Connects a ChannelRequestsView to a fragment's view tree. It looks up the toolbar, title, list
 * and remind-all label by id and sends clicks on the label to onRemindAllClicked. It implements
 * Unbinder itself, with no base binding, so unbind clears only the fields handled here.
 */
package com.dorralia.raftr.mvp.view.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

public class ChannelRequestsView_ViewBinding implements Unbinder {
  private ChannelRequestsView target;

  private View remindAllView;

  public ChannelRequestsView_ViewBinding(ChannelRequestsView target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", TextView.class);
    target.requestsList = Utils.findRequiredViewAsType(source, R.id.requests_list, "field 'requestsList'", RecyclerView.class);
    View view;
    // The label is both a field and a click target, so the same view is cast for the field and
    // kept in remindAllView for removing the listener later.
    view = Utils.findRequiredView(source, R.id.channel_remind_all, "field 'remindAll' and method 'onRemindAllClicked'");
    target.remindAll = Utils.castView(view, R.id.channel_remind_all, "field 'remindAll'", TextView.class);
    remindAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemindAllClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ChannelRequestsView target = this.target;
    // Unbinding twice throws, because target is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.title = null;
    target.requestsList = null;
    target.remindAll = null;

    remindAllView.setOnClickListener(null);
    remindAllView = null;
  }
}
