/*
 * Binds the post options bottom sheet layout, a LinearLayout root with seven TextView children, to
 * final fields. inflate inflates R.layout.fragment_post_options_bottom_sheet and passes the root
 * to bind. bind checks the ids in a fixed order and either builds the binding through the private
 * constructor or throws a NullPointerException naming the first id it could not find.
 */
package com.dorralia.raftr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorralia.raftr.R;

public final class FragmentPostOptionsBottomSheetBinding implements ViewBinding {
  /**
   * The root is a LinearLayout here, so bind casts its argument to that type once all seven
   * lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * All seven view fields are TextView, including the ones named as containers; bind assigns each
   * lookup straight to that type, so a layout view of a class outside TextView would fail at run
   * time.
   */
  @NonNull
  public final TextView postOptionsDeleteContainer;

  @NonNull
  public final TextView postOptionsEditContainer;

  @NonNull
  public final TextView postOptionsNoteToPinTitle;

  @NonNull
  public final TextView postOptionsPinTitle;

  @NonNull
  public final TextView postOptionsRemoveContainer;

  @NonNull
  public final TextView postOptionsReportContainer;

  @NonNull
  public final TextView viewFullPost;

  /**
   * Private, so instances come only from bind after every field has passed its null check.
   */
  private FragmentPostOptionsBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull TextView postOptionsDeleteContainer, @NonNull TextView postOptionsEditContainer,
      @NonNull TextView postOptionsNoteToPinTitle, @NonNull TextView postOptionsPinTitle,
      @NonNull TextView postOptionsRemoveContainer, @NonNull TextView postOptionsReportContainer,
      @NonNull TextView viewFullPost) {
    this.rootView = rootView;
    this.postOptionsDeleteContainer = postOptionsDeleteContainer;
    this.postOptionsEditContainer = postOptionsEditContainer;
    this.postOptionsNoteToPinTitle = postOptionsNoteToPinTitle;
    this.postOptionsPinTitle = postOptionsPinTitle;
    this.postOptionsRemoveContainer = postOptionsRemoveContainer;
    this.postOptionsReportContainer = postOptionsReportContainer;
    this.viewFullPost = viewFullPost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPostOptionsBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without parent-based layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPostOptionsBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the inflated root itself; any attaching is done
    // below by hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_post_options_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPostOptionsBottomSheetBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // For example, if only post_options_pin_title is missing, the first three lookups pass, the
    // fourth breaks out with id holding R.id.post_options_pin_title, and the last three views are
    // never searched.
    missingId: {
      id = R.id.post_options_delete_container;
      TextView postOptionsDeleteContainer = ViewBindings.findChildViewById(rootView, id);
      if (postOptionsDeleteContainer == null) {
        break missingId;
      }

      id = R.id.post_options_edit_container;
      TextView postOptionsEditContainer = ViewBindings.findChildViewById(rootView, id);
      if (postOptionsEditContainer == null) {
        break missingId;
      }

      id = R.id.post_options_note_to_pin_title;
      TextView postOptionsNoteToPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (postOptionsNoteToPinTitle == null) {
        break missingId;
      }

      id = R.id.post_options_pin_title;
      TextView postOptionsPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (postOptionsPinTitle == null) {
        break missingId;
      }

      id = R.id.post_options_remove_container;
      TextView postOptionsRemoveContainer = ViewBindings.findChildViewById(rootView, id);
      if (postOptionsRemoveContainer == null) {
        break missingId;
      }

      id = R.id.post_options_report_container;
      TextView postOptionsReportContainer = ViewBindings.findChildViewById(rootView, id);
      if (postOptionsReportContainer == null) {
        break missingId;
      }

      id = R.id.view_full_post;
      TextView viewFullPost = ViewBindings.findChildViewById(rootView, id);
      if (viewFullPost == null) {
        break missingId;
      }

      // Reached only after all seven ids were found.
      return new FragmentPostOptionsBottomSheetBinding((LinearLayout) rootView,
          postOptionsDeleteContainer, postOptionsEditContainer, postOptionsNoteToPinTitle,
          postOptionsPinTitle, postOptionsRemoveContainer, postOptionsReportContainer, viewFullPost);
    }
    // Reached only through a break; getResourceName turns the saved id into its resource name so
    // the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
