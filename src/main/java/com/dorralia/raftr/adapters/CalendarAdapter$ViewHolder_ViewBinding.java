/*
 * Looks up the three views of one calendar cell by id and stores them on a
 * CalendarAdapter.ViewHolder. unbind clears those fields again. The constructor must run before
 * the holder's fields are read.
 */
package com.dorralia.raftr.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;
import com.dorralia.raftr.adapters.CalendarAdapter.ViewHolder;

public class CalendarAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ViewHolder target;

  @UiThread
  public CalendarAdapter$ViewHolder_ViewBinding(ViewHolder target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.calendar_item_container, "field 'container'", ConstraintLayout.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.calendar_item_date, "field 'date'", TextView.class);
    target.event = Utils.findRequiredViewAsType(source, R.id.calendar_item_has_events, "field 'event'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.date = null;
    target.event = null;
  }
}
