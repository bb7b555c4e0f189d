package com.dorralia.raftr.base;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Bus;
import com.dorralia.raftr.RaftrApplication;
import com.dorralia.raftr.storage.RaftrData;
import com.dorralia.raftr.utils.BusProvider;

import javax.inject.Inject;

/**
 * List adapter that gets the stored data and the bus injected when it is created.
 */
@Deprecated
public abstract class BaseRaftrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Inject public Bus bus;
    @Inject public RaftrData raftrData;
    /** The app-wide bus, taken directly rather than injected. */
    protected final Bus newBus = BusProvider.getInstance();

    public BaseRaftrAdapter() {
        RaftrApplication.getRaftrComponent().inject(this);
    }
}
