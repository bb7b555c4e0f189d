/*
 * Binds the reason_name text view of a FlagReasonsAdapter.ReasonViewHolder and routes its taps to
 * the holder's onClick, with the view cast to TextView. unbind clears the field, detaches the
 * listener and throws if the binding was already cleared.
 */
package com.dorralia.raftr.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;
import com.dorralia.raftr.adapters.FlagReasonsAdapter.ReasonViewHolder;

public class FlagReasonsAdapter$ReasonViewHolder_ViewBinding implements Unbinder {
  private ReasonViewHolder target;

  /**
   * Kept so unbind can still detach the click listener from the same view after the holder's field
   * has been nulled.
   */
  private View reasonView;

  @UiThread
  public FlagReasonsAdapter$ReasonViewHolder_ViewBinding(final ReasonViewHolder target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.reason_name, "field 'reasonName' and method 'onClick'");
    target.reasonName = Utils.castView(view, R.id.reason_name, "field 'reasonName'", TextView.class);
    reasonView = view;
    // The debouncing listener drops quick repeat taps, so a double tap starts only one submission.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(Utils.castParam(p0, "doClick", 0, "onClick", 0, TextView.class));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReasonViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.reasonName = null;

    reasonView.setOnClickListener(null);
    reasonView = null;
  }
}
