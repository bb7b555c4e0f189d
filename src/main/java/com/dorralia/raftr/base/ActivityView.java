package com.dorralia.raftr.base;

import com.squareup.otto.Bus;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * View layer of an activity screen. Its annotated views are bound when it is created, so they are
 * ready in the subclass constructor.
 */
public class ActivityView {

    private final BaseActivity activity;
    protected Bus bus;
    private Unbinder unbinder;

    public ActivityView(BaseActivity activity, Bus bus) {
        this.activity = activity;
        this.bus = bus;
        unbinder = ButterKnife.bind(this, activity);
    }

    public BaseActivity getActivity() {
        return activity;
    }

    /** Shows the activity's wait overlay. */
    public void showLoadingOverlay() {
        activity.showWaitOverlay();
    }

    public void hideLoadingOverlay() {
        activity.hideWaitOverlay();
    }

    public void unbind() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }
}
