/*
 * Holds what an activity screen's model shares: the injected stored data, the app-wide bus and one
 * CompositeDisposable that collects its running requests. The constructor must inject before any
 * getter is used, and clearDisposable cancels those requests while keeping the container usable.
 */
package com.dorralia.raftr.base;

import com.squareup.otto.Bus;
import com.dorralia.raftr.RaftrApplication;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.storage.RaftrData;
import com.dorralia.raftr.utils.BusProvider;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

/**
 * Model of an activity screen: keeps the stored data, the bus its results are posted on and the
 * running requests.
 */
public class BaseModel {

    @Inject
    public RaftrData raftrData;
    private Bus mBus = BusProvider.getInstance();
    protected CompositeDisposable compositeSubscription;

    public BaseModel() {
        RaftrApplication.getRaftrComponent().inject(this);
        compositeSubscription = new CompositeDisposable();
    }

    public Bus getBus() {
        return mBus;
    }

    public RaftrData getRaftrData() {
        return raftrData;
    }

    public void clearDisposable() {
        if (compositeSubscription != null) {
            // clear() disposes every request added so far but, unlike dispose(), leaves the
            // container open so later requests can still be added.
            compositeSubscription.clear();
        }
    }

    public Profile getOwnProfile() {
        return raftrData.getOwnProfile();
    }
}
