/*
 * Bottom sheet with two address actions, copy and open on a map. Each tap posts an event with no
 * payload on the shared bus and closes the sheet, so listeners must already know which address is
 * meant. The click handlers are attached once the view exists.
 */
package com.dorralia.raftr.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorralia.raftr.R;
import com.dorralia.raftr.events.listitem.CopyAddressEvent;
import com.dorralia.raftr.events.listitem.OpenLocationMapEvent;
import com.dorralia.raftr.utils.BusProvider;

public class UserAddressBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_user_address_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding attaches the two @OnClick methods below to their buttons through the matching
        // view-binding class.
        ButterKnife.bind(this, view);
    }

    @OnClick(R.id.copy_address_button)
    public void onCopyAddressClicked() {
        BusProvider.getInstance().post(new CopyAddressEvent());
        dismiss();
    }

    @OnClick(R.id.open_location_button)
    public void onOpenLocationClicked() {
        BusProvider.getInstance().post(new OpenLocationMapEvent());
        dismiss();
    }

}
