package com.dorralia.raftr.base;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

/**
 * Binding of the base view: ActivityView binds no views itself, it only holds the target that the
 * subclass bindings clear.
 */
public class ActivityView_ViewBinding implements Unbinder {
  private ActivityView target;

  @UiThread
  public ActivityView_ViewBinding(ActivityView target, View source) {
    this.target = target;
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
