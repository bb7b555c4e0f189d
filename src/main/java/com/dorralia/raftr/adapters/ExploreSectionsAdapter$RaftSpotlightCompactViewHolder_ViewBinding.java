/*
 * Looks up the compact spotlight item's views by id in source and stores each in the matching
 * field of the holder. ButterKnife's findRequiredViewAsType throws if a view is missing or of
 * another type, and the description string names the field in that error. unbind only drops this
 * object's reference to the holder.
 */
package com.dorralia.raftr.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

/** The views of ExploreSectionsAdapter.RaftSpotlightCompactViewHolder, bound as ButterKnife's processor would bind them (no processor runs over Kotlin here). */
public class ExploreSectionsAdapter$RaftSpotlightCompactViewHolder_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which the check in unbind relies on.
   */
  private ExploreSectionsAdapter.RaftSpotlightCompactViewHolder target;

  public ExploreSectionsAdapter$RaftSpotlightCompactViewHolder_ViewBinding(ExploreSectionsAdapter.RaftSpotlightCompactViewHolder target, View source) {
    this.target = target;
    target.container = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_container, "field 'container'", ConstraintLayout.class);
    target.sectionTitle = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_section_title, "field 'sectionTitle'", TextView.class);
    target.blurredCover = Utils.findRequiredViewAsType(source, R.id.raft_cover_blurred, "field 'blurredCover'", ImageView.class);
    target.coverImage = Utils.findRequiredViewAsType(source, R.id.raft_cover, "field 'coverImage'", ImageView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.raft_image, "field 'image'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.raft_name, "field 'name'", TextView.class);
    target.teaser = Utils.findRequiredViewAsType(source, R.id.raftr_teaser, "field 'teaser'", TextView.class);
    target.joinRaftButton = Utils.findRequiredViewAsType(source, R.id.join_raft_button, "field 'joinRaftButton'", TextView.class);
  }

  @Override
  public void unbind() {
    // A second unbind is rejected with IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The holder's view fields are not cleared, only this reference.
    target = null;
  }
}
