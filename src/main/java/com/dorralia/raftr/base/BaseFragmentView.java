package com.dorralia.raftr.base;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewbinding.ViewBinding;

import com.squareup.otto.Bus;
import com.dorralia.raftr.utils.BusProvider;
import com.dorralia.raftr.utils.ViewUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * View layer of a fragment screen. Annotated views are bound to the fragment's root view when it
 * is created; user actions leave as events on the bus.
 */
public class BaseFragmentView {

    private final BaseFragment fragment;
    private final View rootView;
    protected Bus bus = BusProvider.getInstance();
    private Unbinder unbinder;

    public BaseFragmentView(BaseFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
        if (rootView != null) {
            unbinder = ButterKnife.bind(this, rootView);
        }
    }

    public BaseFragmentView(BaseFragment fragment, ViewBinding binding) {
        this(fragment, binding.getRoot());
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public BaseActivity getActivity() {
        return (BaseActivity) fragment.getActivity();
    }

    /** The fragment manager of the hosting activity. */
    public FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    public View getRootView() {
        return rootView;
    }

    public void hideKeyboard() {
        if (getActivity() != null) {
            ViewUtils.hideKeyboard(getActivity());
        }
    }

    public void unbind() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    public Bus getBus() {
        return bus;
    }
}
