/*
 * Connects a SelectDemographicView to its layout. The constructor looks up the toolbar, list and
 * code button under the given root and routes code-button clicks to onCodeClicked. unbind later
 * detaches all of it, so the view no longer holds layout references.
 */
package com.dorralia.raftr.mvp.view;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;
import com.dorralia.raftr.base.ActivityView_ViewBinding;

public class SelectDemographicView_ViewBinding extends ActivityView_ViewBinding {
  private SelectDemographicView target;

  private View codeButton;

  public SelectDemographicView_ViewBinding(SelectDemographicView target, View source) {
    super(target, source);

    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.demographicsList = Utils.findRequiredViewAsType(source, R.id.demographics_list, "field 'demographicsList'", RecyclerView.class);
    View view;
    // Only a listener is needed on this button, but the view is kept in a field so unbind can
    // remove that listener.
    view = Utils.findRequiredView(source, R.id.code_button, "method 'onCodeClicked'");
    codeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCodeClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SelectDemographicView target = this.target;
    // A second unbind fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.demographicsList = null;

    codeButton.setOnClickListener(null);
    codeButton = null;

    super.unbind();
  }
}
