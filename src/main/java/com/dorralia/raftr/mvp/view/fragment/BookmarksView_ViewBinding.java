/*
 * Connects the six view fields of a BookmarksView to the views of a laid-out source, and later
 * clears them. The constructor looks up each field by id. unbind sets the same six fields back to
 * null, so the target no longer holds the views.
 */
package com.dorralia.raftr.mvp.view.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.dorralia.raftr.R;

/**
 * Implements Unbinder directly, so unbind has no superclass step.
 */
public class BookmarksView_ViewBinding implements Unbinder {
  private BookmarksView target;

  public BookmarksView_ViewBinding(BookmarksView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing from the source or its view has another
    // type, so a layout without all six ids fails here at bind time.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.bookmarks_toolbar, "field 'toolbar'", Toolbar.class);
    target.count = Utils.findRequiredViewAsType(source, R.id.bookmarks_count, "field 'count'", TextView.class);
    target.roomImage = Utils.findRequiredViewAsType(source, R.id.bookmarks_room_image, "field 'roomImage'", PorterShapeImageView.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.bookmarks_scroll, "field 'scrollView'", NestedScrollView.class);
    target.emptyContainer = Utils.findRequiredViewAsType(source, R.id.bookmarks_empty_container, "field 'emptyContainer'", LinearLayout.class);
    target.bookmarksRecycler = Utils.findRequiredViewAsType(source, R.id.bookmarks_recycler, "field 'bookmarksRecycler'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    BookmarksView target = this.target;
    // Unbinding is allowed once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding drops its target before clearing the fields, which is what makes a second unbind
    // hit the check above.
    this.target = null;

    target.toolbar = null;
    target.count = null;
    target.roomImage = null;
    target.scrollView = null;
    target.emptyContainer = null;
    target.bookmarksRecycler = null;
  }
}
