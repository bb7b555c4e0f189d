/*
 * Binds the calendar_item layout: inflate creates it from R.layout.calendar_item and bind fetches
 * the date text and the has-events image by id. The first missing view is reported through the
 * shared id and the missingId block. The root itself also serves as calendarItemContainer, so both
 * fields point to one ConstraintLayout.
 */
package com.dorralia.raftr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorralia.raftr.R;

public final class CalendarItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as the root returned by getRoot, not a separate child view.
   */
  @NonNull
  public final ConstraintLayout calendarItemContainer;

  @NonNull
  public final TextView calendarItemDate;

  @NonNull
  public final ImageView calendarItemHasEvents;

  private CalendarItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout calendarItemContainer, @NonNull TextView calendarItemDate,
      @NonNull ImageView calendarItemHasEvents) {
    this.rootView = rootView;
    this.calendarItemContainer = calendarItemContainer;
    this.calendarItemDate = calendarItemDate;
    this.calendarItemHasEvents = calendarItemHasEvents;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CalendarItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens through addView when asked, and a
    // true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.calendar_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarItemBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // The container is the root cast directly rather than looked up, because child lookups
      // search only below the root; a root that is not a ConstraintLayout fails here with
      // ClassCastException before any id is checked.
      ConstraintLayout calendarItemContainer = (ConstraintLayout) rootView;

      id = R.id.calendar_item_date;
      TextView calendarItemDate = ViewBindings.findChildViewById(rootView, id);
      if (calendarItemDate == null) {
        break missingId;
      }

      id = R.id.calendar_item_has_events;
      ImageView calendarItemHasEvents = ViewBindings.findChildViewById(rootView, id);
      if (calendarItemHasEvents == null) {
        break missingId;
      }

      return new CalendarItemBinding((ConstraintLayout) rootView, calendarItemContainer,
          calendarItemDate, calendarItemHasEvents);
    }
    // Only reached through a break, so id is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
