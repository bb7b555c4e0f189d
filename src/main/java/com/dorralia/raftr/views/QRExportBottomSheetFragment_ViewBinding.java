/*
 * Wires the four buttons of the QR export sheet to QRExportBottomSheetFragment's click handlers
 * and undoes that wiring on unbind. The constructor looks up each view in the given root, keeps it
 * in a field, and gives it a debouncing listener that calls one handler. unbind removes those
 * listeners and drops the views, and it works only once.
 */
package com.dorralia.raftr.views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorralia.raftr.R;

public class QRExportBottomSheetFragment_ViewBinding implements Unbinder {
  private QRExportBottomSheetFragment target;

  private View view7f0a0473;

  private View view7f0a0214;

  private View view7f0a0d11;

  private View view7f0a0734;

  public QRExportBottomSheetFragment_ViewBinding(final QRExportBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, and its message names the quoted
    // handler. The close_button view is routed to onEditClicked.
    view = Utils.findRequiredView(source, R.id.close_button, "method 'onEditClicked'");
    view7f0a0473 = view;
    // The debouncing listener drops taps that arrive before the previous one has been handled, so
    // a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_to_pay_button, "method 'onAddToPayClicked'");
    view7f0a0214 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddToPayClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.print_code_button, "method 'onPrintCodeClicked'");
    view7f0a0d11 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrintCodeClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.export_button, "method 'onExportClicked'");
    view7f0a0734 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onExportClicked();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Removing each listener before dropping its view stops the views holding the anonymous
    // listeners, which capture the fragment passed to the constructor.
    view7f0a0473.setOnClickListener(null);
    view7f0a0473 = null;
    view7f0a0214.setOnClickListener(null);
    view7f0a0214 = null;
    view7f0a0d11.setOnClickListener(null);
    view7f0a0d11 = null;
    view7f0a0734.setOnClickListener(null);
    view7f0a0734 = null;
  }
}
