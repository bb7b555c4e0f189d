/*
 * Screen view for picking a demographic during sign-up. It turns the bound toolbar into a
 * back-navigating action bar and fills the list from whatever demographics the caller passes to
 * initList. Taps on the code button post a CodeClickedEvent on the bus, for a listener elsewhere
 * to handle.
 */
package com.dorralia.raftr.mvp.view;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.squareup.otto.Bus;
import com.dorralia.raftr.R;
import com.dorralia.raftr.adapters.SignUpDemographicsAdapter;
import com.dorralia.raftr.api.entities.Demographic;
import com.dorralia.raftr.base.ActivityView;
import com.dorralia.raftr.base.BaseActivity;
import com.dorralia.raftr.events.CodeClickedEvent;

import java.util.List;

public class SelectDemographicView extends ActivityView {

    @BindView(R.id.demographics_list)
    RecyclerView demographicsList;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    public SelectDemographicView(BaseActivity activity, Bus bus) {
        super(activity, bus);
        // getSupportActionBar() returns the bar only after this call, so the four settings below
        // must follow it.
        getActivity().setSupportActionBar(toolbar);
        getActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_back);
    }

    public void initList(List<Demographic> demographics) {
        demographicsList.setAdapter(new SignUpDemographicsAdapter(getActivity(), demographics));
    }

    @OnClick(R.id.code_button)
    public void onCodeClicked() {
        bus.post(new CodeClickedEvent());
    }
}
