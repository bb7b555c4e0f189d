/*
 * Bottom sheet shown after a check-in scan that reports the scanned member and lets the user keep
 * scanning or close the camera. The profile comes through the constructor. onCreateView inflates
 * and binds the views, and onViewCreated fills them or, when there is no profile, closes the sheet
 * at once. Every button tap and every dismissal posts a scanning event on the shared bus.
 */
package com.dorralia.raftr.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorralia.raftr.R;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.events.checkin.CloseScanningEvent;
import com.dorralia.raftr.events.checkin.ContinueScanningEvent;
import com.dorralia.raftr.utils.BusProvider;
import com.dorralia.raftr.utils.KtImageUtilsKt;
import com.dorralia.raftr.utils.ViewUtils;

public class UserCheckedInBottomSheetFragment extends BottomSheetDialogFragment {

    @BindView(R.id.checked_in_title)
    TextView nameCheckedIn;

    @BindView(R.id.user_image)
    ImageView userImage;

    @BindView(R.id.checked_in_method_time)
    TextView methodTimeCheckedIn;

    /**
     * The profile is held only in this instance, not in the arguments Bundle, so a sheet that the
     * system recreates has none and closes at once.
     */
    private final Profile userCheckedIn;

    public UserCheckedInBottomSheetFragment(Profile userCheckedIn) {
        this.userCheckedIn = userCheckedIn;
    }

    /**
     * Used by the system when it recreates the sheet.
     */
    public UserCheckedInBottomSheetFragment() {
        this.userCheckedIn = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_users_checked_in, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Dismissing here also leads to onDismiss below, so the scanner is told to continue.
        if (userCheckedIn == null) {
            dismiss();
            return;
        }

        // The image is loaded as a square thumbnail sized by the given dimension resource.
        KtImageUtilsKt.loadUsingSharp(userCheckedIn.getProfileImage().getUrl(), userImage,
            R.dimen.sharp_square_thumbnail_size, requireContext()
        );

        // A non-empty check-in time shows the member's name and the check-in method label. A null
        // or empty time shows the already-checked-in message and hides the method line.
        if (!TextUtils.isEmpty(userCheckedIn.getCheckInTime())) {
            nameCheckedIn.setText(getString(R.string.checked_in_member, userCheckedIn.getName()));
            methodTimeCheckedIn.setText(
                ViewUtils.getEventCheckedInMethodLabel(getContext(), userCheckedIn));

        } else {
            nameCheckedIn.setText(R.string.attendee_already_check_in);
            methodTimeCheckedIn.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.continue_scanning_button)
    public void onContinueScanningClicked() {
        BusProvider.getInstance().post(new ContinueScanningEvent());
        dismiss();
    }

    @OnClick(R.id.close_camera_button)
    public void onCloseCameraClicked() {
        BusProvider.getInstance().post(new CloseScanningEvent());
        dismiss();
    }

    /**
     * This runs on every dismissal, including those from the buttons. So closing the camera posts
     * CloseScanningEvent followed by ContinueScanningEvent, and continuing posts
     * ContinueScanningEvent twice.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        BusProvider.getInstance().post(new ContinueScanningEvent());
    }
}
