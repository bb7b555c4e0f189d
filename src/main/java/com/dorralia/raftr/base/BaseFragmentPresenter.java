package com.dorralia.raftr.base;

import com.squareup.otto.Bus;
import com.dorralia.raftr.utils.BusProvider;

/**
 * Presenter of a fragment screen. BaseFragment keeps it registered on the bus; the wait overlay
 * belongs to the hosting activity's presenter.
 */
public abstract class BaseFragmentPresenter {

    private final BaseFragmentModel baseModel;
    private final BaseFragmentView baseView;
    protected final BasePresenter activityPresenter;
    protected Bus bus = BusProvider.getInstance();
    /** Set until the first load, and again whenever the content must be fetched anew. */
    private boolean needsRefresh = true;

    public BaseFragmentPresenter(BaseFragmentModel model, BaseFragmentView view, BasePresenter activityPresenter) {
        this.baseModel = model;
        this.baseView = view;
        this.activityPresenter = activityPresenter;
    }

    public boolean getNeedsRefresh() {
        return needsRefresh;
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public void showWaitOverlay() {
        if (activityPresenter != null) {
            activityPresenter.showWaitOverlay();
        }
    }

    public void closeWaitOverlay() {
        if (activityPresenter != null) {
            activityPresenter.closeWaitOverlay();
        }
    }

    public void clearDisposable() {
        if (baseModel != null) {
            baseModel.clearDisposable();
        }
    }

    public void unbind() {
        if (baseView != null) {
            baseView.unbind();
        }
    }
}
