/*
 * Reports a screen name to analytics once, when the presenter is built, and shows or hides the
 * progress_layout view inside the activity's base layout as the wait overlay. The model is kept
 * only so its running requests can be cleared. Each overlay call does nothing when the view,
 * activity, layout or overlay view is missing.
 */
package com.dorralia.raftr.base;

import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Bus;
import com.dorralia.raftr.R;
import com.dorralia.raftr.analytics.Analytics;
import com.dorralia.raftr.analytics.Screen;
import com.dorralia.raftr.utils.BusProvider;

/**
 * Presenter of an activity screen. It is registered on the bus by BaseActivity while the screen is
 * started, reports its screen to analytics and drives the wait overlay of activity_base.
 */
public abstract class BasePresenter {

    private final BaseModel baseModel;
    private final ActivityView baseView;
    protected Bus bus = BusProvider.getInstance();

    public BasePresenter(BaseModel model, ActivityView view) {
        this.baseModel = model;
        this.baseView = view;
        // This runs inside the constructor, so an override of getScreenNameForAnalytics is called
        // before the subclass's own fields are assigned and should not read them.
        if (view != null && view.getActivity() != null) {
            Analytics.with(view.getActivity()).screen(new Screen(getScreenNameForAnalytics()));
        }
    }

    protected String getScreenNameForAnalytics() {
        return getClass().getSimpleName();
    }

    public void showWaitOverlay() {
        setWaitOverlayVisibility(View.VISIBLE);
    }

    public void hideWaitOverlay() {
        setWaitOverlayVisibility(View.GONE);
    }

    /**
     * Closing only hides the overlay. Fragment presenters reach the overlay through this method.
     */
    public void closeWaitOverlay() {
        hideWaitOverlay();
    }

    public void clearDisposable() {
        if (baseModel != null) {
            baseModel.clearDisposable();
        }
    }

    private void setWaitOverlayVisibility(int visibility) {
        if (baseView == null || baseView.getActivity() == null) return;
        ViewGroup layout = baseView.getActivity().getBaseActivityLayout();
        View overlay = layout != null ? layout.findViewById(R.id.progress_layout) : null;
        if (overlay != null) {
            overlay.setVisibility(visibility);
        }
    }
}
