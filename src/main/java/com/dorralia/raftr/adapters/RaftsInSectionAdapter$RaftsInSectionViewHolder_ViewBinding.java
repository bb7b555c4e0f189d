/*
 * Looks up the five views of a RaftsInSectionViewHolder by id when constructed and stores them in
 * the holder's fields. It keeps the holder so that unbind can be called once. The description
 * strings are what ButterKnife puts in its error when a view is missing or has the wrong type.
 */
package com.dorralia.raftr.adapters;

import android.view.View;
import android.widget.TextView;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

/** The views of RaftsInSectionAdapter.RaftsInSectionViewHolder, bound as ButterKnife's processor would bind them (no processor runs over Kotlin here). */
public class RaftsInSectionAdapter$RaftsInSectionViewHolder_ViewBinding implements Unbinder {
  private RaftsInSectionAdapter.RaftsInSectionViewHolder target;

  public RaftsInSectionAdapter$RaftsInSectionViewHolder_ViewBinding(RaftsInSectionAdapter.RaftsInSectionViewHolder target, View source) {
    this.target = target;
    // Each lookup throws if the id is absent from source or the view has another type, so the
    // holder's layout must contain all five ids.
    target.name = Utils.findRequiredViewAsType(source, R.id.raft_name, "field 'name'", TextView.class);
    target.members = Utils.findRequiredViewAsType(source, R.id.raft_member_counter, "field 'members'", TextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.raft_image, "field 'image'", PorterShapeImageView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.raft_description, "field 'description'", TextView.class);
    target.joinRaftButton = Utils.findRequiredViewAsType(source, R.id.join_raft_button, "field 'joinRaftButton'", View.class);
  }

  @Override
  public void unbind() {
    // A second unbind throws; the holder's view fields are left as they were.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
