/*
 * Shows a bottom sheet of share options for one Post and turns each tap into an action.
 * newInstance packs the post and a leader flag into the arguments. onCreateView reads the post
 * back and inflates the binding, and onViewCreated then uses both to choose which buttons appear
 * and to attach their handlers. Most handlers post an event carrying the post on the shared bus
 * and close the sheet, leaving the sharing work to whoever listens. The announcement option
 * instead opens the composer screen itself.
 */
package com.dorralia.raftr.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorralia.raftr.R;
import com.dorralia.raftr.api.entities.Post;
import com.dorralia.raftr.composer.AnnouncementComposerActivity;
import com.dorralia.raftr.databinding.ViewSharePostOptionsBinding;
import com.dorralia.raftr.events.channelevents.ShareChannelEventClicked;
import com.dorralia.raftr.events.posts.ExportEventToCalendarEvent;
import com.dorralia.raftr.events.sharepost.ShareOutsideRaftrEvent;
import com.dorralia.raftr.events.sharepost.ShareToRaftEvent;
import com.dorralia.raftr.utils.BusProvider;

public class SharePostBottomSheetFragment extends BottomSheetDialogFragment {
    private static final String POST = "POST";

    private Post post;
    private ViewSharePostOptionsBinding binding;

    public static SharePostBottomSheetFragment newInstance(boolean showLeaderFeatures,
                                                           Post post) {
        Bundle args = new Bundle();
        // This key string is repeated in onViewCreated; both must match, or the flag reads as
        // false there.
        args.putBoolean("show_leader_features", showLeaderFeatures);
        args.putSerializable(POST, post);
        SharePostBottomSheetFragment fragment = new SharePostBottomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The post is read here because onViewCreated runs after this method and needs it set.
        // requireArguments throws if the fragment was built without arguments, as happens when
        // newInstance is bypassed.
        post = (Post) requireArguments().getSerializable(POST);

        binding = ViewSharePostOptionsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only posts that carry an event get the message and calendar options and the event title.
        if (post.getEvent() != null) {
            binding.shareAsMessageButton.setVisibility(View.VISIBLE);
            binding.shareDialogTitle.setText(R.string.share_event);
            binding.exportToCalendarButton.setVisibility(View.VISIBLE);
        }

        if (requireArguments().getBoolean("show_leader_features", false)) {
            binding.shareAsAnnouncementButton.setVisibility(View.VISIBLE);
        }

        // The raft option is hidden when the post has no raft or its raft is restricted. Otherwise
        // its visibility comes from the layout.
        if (post.getRaft() == null || post.getRaft().isRestricted()) {
            binding.shareToRaftButton.setVisibility(View.GONE);
        }

        // Handlers are attached to every button, hidden or not. A button that is GONE cannot be
        // tapped.
        binding.shareToRaftButton.setOnClickListener(v -> onShareToRaftClicked());
        binding.shareExternalButton.setOnClickListener(v -> onShareExternalClicked());
        binding.shareAsAnnouncementButton.setOnClickListener(v -> onShareAsAnnouncementClicked());
        binding.shareAsMessageButton.setOnClickListener(v -> onShareAsMessageClicked());
        binding.exportToCalendarButton.setOnClickListener(v -> onExportToCalendar());
    }

    private void onExportToCalendar() {
        BusProvider.getInstance().post(new ExportEventToCalendarEvent(post));
        dismiss();
    }

    private void onShareToRaftClicked() {
        BusProvider.getInstance().post(new ShareToRaftEvent(post));
        dismiss();
    }

    private void onShareExternalClicked() {
        BusProvider.getInstance().post(new ShareOutsideRaftrEvent(post));
        dismiss();
    }

    /**
     * Unlike the other options, this one acts itself rather than posting on the bus. It starts the
     * composer from the sheet's context, with the post under the "post" extra.
     */
    private void onShareAsAnnouncementClicked() {
        Intent intent = new Intent(requireContext(), AnnouncementComposerActivity.class);
        intent.putExtra("post", post);
        requireContext().startActivity(intent);
        dismiss();
    }

    private void onShareAsMessageClicked() {
        BusProvider.getInstance().post(new ShareChannelEventClicked(post));
        dismiss();
    }
}
