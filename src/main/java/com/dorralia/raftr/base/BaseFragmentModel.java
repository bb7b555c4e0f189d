/*
 * Base class for fragment-side models: each instance injects its own RaftrData through the
 * application component and keeps an Otto Bus plus a CompositeDisposable for Rx work. Subclasses
 * add disposables to compositeSubscription and call clearDisposable when done, and getOwnProfile
 * reads the cached own profile from RaftrData.
 */
package com.dorralia.raftr.base;

import com.squareup.otto.Bus;
import com.dorralia.raftr.RaftrApplication;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.storage.RaftrData;
import com.dorralia.raftr.utils.BusProvider;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

public class BaseFragmentModel {

    @Inject
    public RaftrData raftrData;
    private Bus mBus = BusProvider.getInstance();
    protected CompositeDisposable compositeSubscription;

    public BaseFragmentModel() {
        // The application component must already exist when a model is constructed, because
        // injection happens right here in the constructor.
        RaftrApplication.getRaftrComponent().inject(this);
        compositeSubscription = new CompositeDisposable();
    }

    public Bus getBus() {
        return mBus;
    }

    public void clearDisposable() {
        if (compositeSubscription != null) {
            // clear disposes the held subscriptions but leaves the container usable, so the same
            // model can add new work afterwards.
            compositeSubscription.clear();
        }
    }

    public Profile getOwnProfile() {
        return raftrData.getOwnProfile();
    }
}
