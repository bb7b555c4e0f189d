package com.dorralia.raftr.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Bus;
import com.dorralia.raftr.RaftrApplication;
import com.dorralia.raftr.storage.RaftrData;

import javax.inject.Inject;

/**
 * Fragment that gets the stored data and the bus injected, and is registered on the bus while
 * resumed.
 */
@Deprecated
public abstract class BaseRaftrFragment extends Fragment {

    @Inject public Bus bus;
    @Inject public RaftrData raftrData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RaftrApplication.getRaftrComponent().inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }
}
