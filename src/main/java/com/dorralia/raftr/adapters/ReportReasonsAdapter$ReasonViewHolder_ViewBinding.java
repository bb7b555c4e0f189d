/*
 * Looks up the reason_label text view and the reason_rb radio button of a
 * ReportReasonsAdapter.ReasonViewHolder. Radio taps are sent, debounced, to the holder's
 * onRadioClicked. unbind nulls both fields, detaches the listener and throws if the binding was
 * already cleared.
 */
package com.dorralia.raftr.adapters;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;
import com.dorralia.raftr.adapters.ReportReasonsAdapter.ReasonViewHolder;

public class ReportReasonsAdapter$ReasonViewHolder_ViewBinding implements Unbinder {
  private ReasonViewHolder target;

  /**
   * Held separately because unbind must remove the listener from the radio view after target has
   * been released.
   */
  private View radioView;

  @UiThread
  public ReportReasonsAdapter$ReasonViewHolder_ViewBinding(final ReasonViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.reason = Utils.findRequiredViewAsType(source, R.id.reason_label, "field 'reason'", TextView.class);
    view = Utils.findRequiredView(source, R.id.reason_rb, "field 'selected' and method 'onRadioClicked'");
    target.selected = Utils.castView(view, R.id.reason_rb, "field 'selected'", RadioButton.class);
    radioView = view;
    // This listener sits on the radio button only. The row-wide listener that the holder sets on
    // itemView is a separate view and stays in place.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioClicked(Utils.castParam(p0, "doClick", 0, "onRadioClicked", 0, RadioButton.class));
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReasonViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.reason = null;
    target.selected = null;

    radioView.setOnClickListener(null);
    radioView = null;
  }
}
