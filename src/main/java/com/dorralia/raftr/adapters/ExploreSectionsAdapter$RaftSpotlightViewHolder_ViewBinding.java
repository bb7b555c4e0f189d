/*
 * Fills the full spotlight holder's fields from views found by id in source. These are the cover,
 * name, teaser and join button the compact holder also has, plus a members list, a posts and
 * events list with its header, a messages header and the parts of the channels row. Each lookup
 * goes through ButterKnife's findRequiredViewAsType, which throws when a view is missing or not of
 * the expected type.
 */
package com.dorralia.raftr.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

/** The views of ExploreSectionsAdapter.RaftSpotlightViewHolder, bound as ButterKnife's processor would bind them (no processor runs over Kotlin here). */
public class ExploreSectionsAdapter$RaftSpotlightViewHolder_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which the check in unbind relies on.
   */
  private ExploreSectionsAdapter.RaftSpotlightViewHolder target;

  public ExploreSectionsAdapter$RaftSpotlightViewHolder_ViewBinding(ExploreSectionsAdapter.RaftSpotlightViewHolder target, View source) {
    this.target = target;
    target.container = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_container, "field 'container'", ConstraintLayout.class);
    target.sectionTitle = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_section_title, "field 'sectionTitle'", TextView.class);
    target.blurredCover = Utils.findRequiredViewAsType(source, R.id.raft_cover_blurred, "field 'blurredCover'", ImageView.class);
    target.coverImage = Utils.findRequiredViewAsType(source, R.id.raft_cover, "field 'coverImage'", ImageView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.raft_image, "field 'image'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.raft_name, "field 'name'", TextView.class);
    target.teaser = Utils.findRequiredViewAsType(source, R.id.raftr_teaser, "field 'teaser'", TextView.class);
    // The two lists are only found here; no adapter or layout manager is set on them.
    target.membersRecycler = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_members, "field 'membersRecycler'", RecyclerView.class);
    // Typed as a plain View, so any kind of view can carry this id.
    target.postsHeader = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_post_and_event_header, "field 'postsHeader'", View.class);
    target.postAndEventsRecycler = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_posts_events_recycler, "field 'postAndEventsRecycler'", RecyclerView.class);
    target.messagesHeader = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_messages_header, "field 'messagesHeader'", TextView.class);
    target.channelsContainer = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_channels_container, "field 'channelsContainer'", ConstraintLayout.class);
    target.channelsTitle = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_channel_title, "field 'channelsTitle'", TextView.class);
    target.channelsCount = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_channel_name, "field 'channelsCount'", TextView.class);
    target.channelsIcon = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_channel_icon, "field 'channelsIcon'", ImageView.class);
    target.channelsArrow = Utils.findRequiredViewAsType(source, R.id.raft_spotlight_channel_arrow, "field 'channelsArrow'", ImageView.class);
    // Same id as the compact holder's join button.
    target.joinRaftButton = Utils.findRequiredViewAsType(source, R.id.join_raft_button, "field 'joinRaftButton'", TextView.class);
  }

  @Override
  public void unbind() {
    // A second unbind throws; the holder's fields keep their views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
