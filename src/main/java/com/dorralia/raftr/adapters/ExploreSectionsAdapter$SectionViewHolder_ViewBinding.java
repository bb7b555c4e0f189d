/*
 * Binds seven views of an explore section's holder from its item view, then lets the holder go
 * again. The constructor looks up each view by id and writes it straight into a field of the
 * holder, so the holder must exist before binding and those fields must be visible from this
 * package.
 */
package com.dorralia.raftr.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

/** The views of ExploreSectionsAdapter.SectionViewHolder, bound as ButterKnife's processor would bind them (no processor runs over Kotlin here). */
public class ExploreSectionsAdapter$SectionViewHolder_ViewBinding implements Unbinder {
  private ExploreSectionsAdapter.SectionViewHolder target;

  /**
   * Each lookup throws if source has no view with that id or the view has another type; the quoted
   * field text only names the field in that error.
   */
  public ExploreSectionsAdapter$SectionViewHolder_ViewBinding(ExploreSectionsAdapter.SectionViewHolder target, View source) {
    this.target = target;
    target.changeLocation = Utils.findRequiredViewAsType(source, R.id.section_change_location, "field 'changeLocation'", LinearLayout.class);
    target.changeLocationIcon = Utils.findRequiredViewAsType(source, R.id.section_change_location_icon, "field 'changeLocationIcon'", ImageView.class);
    target.changeLocationText = Utils.findRequiredViewAsType(source, R.id.section_change_location_text, "field 'changeLocationText'", TextView.class);
    target.contentList = Utils.findRequiredViewAsType(source, R.id.section_content_list, "field 'contentList'", RecyclerView.class);
    target.emptySectionContainer = Utils.findRequiredViewAsType(source, R.id.empty_section_container, "field 'emptySectionContainer'", View.class);
    target.sectionTitle = Utils.findRequiredViewAsType(source, R.id.section_title, "field 'sectionTitle'", TextView.class);
    target.raftsTooltip = Utils.findRequiredViewAsType(source, R.id.explore_rafts_tooltip, "field 'raftsTooltip'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Views already written into the holder stay there; only this binding's reference to the
    // holder is cleared.
    target = null;
  }
}
