/*
 * Binds the checkable_raft layout, a RelativeLayout root holding a check box, a name label and a
 * status image. inflate builds the tree from R.layout.checkable_raft and hands it to bind. bind
 * finds the three children by id in that order and builds the binding only if all of them exist.
 * Otherwise the id stored last in the shared local names the missing view in a
 * NullPointerException.
 */
package com.dorralia.raftr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dorralia.raftr.R;

public final class CheckableRaftBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkableRaftCheck;

  @NonNull
  public final TextView checkableRaftName;

  @NonNull
  public final ImageView roomStatus;

  private CheckableRaftBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox checkableRaftCheck,
      @NonNull TextView checkableRaftName, @NonNull ImageView roomStatus) {
    this.rootView = rootView;
    this.checkableRaftCheck = checkableRaftCheck;
    this.checkableRaftName = checkableRaftName;
    this.roomStatus = roomStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckableRaftBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckableRaftBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used for layout params only; attaching is done by addView when attachToParent is
    // true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.checkable_raft, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckableRaftBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Lookup order decides the error: with both the check box and the name missing, only
      // checkable_raft_check is reported.
      id = R.id.checkable_raft_check;
      CheckBox checkableRaftCheck = ViewBindings.findChildViewById(rootView, id);
      if (checkableRaftCheck == null) {
        break missingId;
      }

      id = R.id.checkable_raft_name;
      TextView checkableRaftName = ViewBindings.findChildViewById(rootView, id);
      if (checkableRaftName == null) {
        break missingId;
      }

      id = R.id.room_status;
      ImageView roomStatus = ViewBindings.findChildViewById(rootView, id);
      if (roomStatus == null) {
        break missingId;
      }

      // The root cast comes after all lookups, so a root that is not a RelativeLayout fails with
      // ClassCastException, not the missing-view error, even when every child is present.
      return new CheckableRaftBinding((RelativeLayout) rootView, checkableRaftCheck,
          checkableRaftName, roomStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
