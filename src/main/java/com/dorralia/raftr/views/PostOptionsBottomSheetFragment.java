/*
 * Builds an options sheet for one post, turns each tap into a bus event or a report screen, and
 * then closes. newInstance copies its arguments and the derived authorship and poll flags into
 * fields. onViewCreated reads those fields to choose which rows show and how the pin rows read. It
 * then attaches click handlers that post events carrying the adapter, position and post. The
 * report row opens ReportActivity for a result, and onActivityResult shows a thank-you dialog on
 * success and dismisses either way.
 */
package com.dorralia.raftr.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.dorralia.raftr.R;
import com.dorralia.raftr.activities.ReportActivity;
import com.dorralia.raftr.adapters.MutablePostsAdapter;
import com.dorralia.raftr.api.entities.Pin;
import com.dorralia.raftr.api.entities.Post;
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment;
import com.dorralia.raftr.base.BaseViewModel;
import com.dorralia.raftr.databinding.FragmentPostOptionsBottomSheetBinding;
import com.dorralia.raftr.events.DeletePostClicked;
import com.dorralia.raftr.events.EditPostClicked;
import com.dorralia.raftr.events.PostClicked;
import com.dorralia.raftr.events.home.AddNoteToPinClickedEvent;
import com.dorralia.raftr.events.home.PinPostClickedEvent;
import com.dorralia.raftr.events.home.RemoveNoteFromPinClickedEvent;
import com.dorralia.raftr.events.home.UnpinPostClickedEvent;
import com.dorralia.raftr.events.newpost.EditPost;
import com.dorralia.raftr.events.posts.AdminDeletePostEvent;
import com.dorralia.raftr.utils.ViewUtils;

public class PostOptionsBottomSheetFragment extends BaseBottomSheetDialogFragment {
    private String raftPk;
    private Post post;
    private MutablePostsAdapter adapter;
    /**
     * Index of the post in the adapter, forwarded in the delete and remove events.
     */
    private int position;
    /**
     * True when the current profile or one of its aliases wrote the post; set in newInstance.
     */
    private boolean isMine;
    private boolean hasPoll;
    private boolean fromNav;
    private boolean enablePin;
    private boolean isPinnedList;
    /**
     * Raft key compared against each pin's raft id; when null, onViewCreated fills it from raftPk.
     */
    private Integer raftFpPk;
    /**
     * Set to false to hide the view-full-post row. It is public, so a caller may also change it
     * before the view is created.
     */
    public boolean showNavigationOption = true;

    private FragmentPostOptionsBottomSheetBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentPostOptionsBottomSheetBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A sheet that the system recreates has no post, so it closes at once.
        if (post == null) {
            dismiss();
            return;
        }

        if (hasPoll) binding.viewFullPost.setText(R.string.view_full_poll);

        // Authors keep edit and delete, except that a poll can't be edited. Others lose both and
        // get report instead.
        if (isMine) {
            if (hasPoll) {
                binding.postOptionsEditContainer.setVisibility(View.GONE);
            }
        } else {
            binding.postOptionsEditContainer.setVisibility(View.GONE);
            binding.postOptionsDeleteContainer.setVisibility(View.GONE);
            binding.postOptionsReportContainer.setVisibility(View.VISIBLE);
            binding.postOptionsReportContainer.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), ReportActivity.class);
                intent.putExtra("report_type", "post");
                intent.putExtra("content_id", String.valueOf(post.getPk()));
                intent.putExtra("post", post);
                // Request code 1 is the one matched in onActivityResult.
                startActivityForResult(intent, 1);
            });

            // Leaders and co-leaders of the post's raft also get the remove row, which posts
            // AdminDeletePostEvent.
            if (post.getRaft() != null && post.getRaft().userIsLeaderOrCoLeader()) {
                binding.postOptionsRemoveContainer.setVisibility(View.VISIBLE);
            }
        }

        if (enablePin) {
            binding.postOptionsPinTitle.setVisibility(View.VISIBLE);

            if(raftFpPk == null) {
                // When raftFpPk was not supplied, raftPk must parse as an integer, or
                // Integer.valueOf throws NumberFormatException.
                raftFpPk = Integer.valueOf(raftPk);
            }

            boolean pinned = false;
            boolean hasNote = false;
            Integer pinId = null;
            // Only the first pin whose raft id equals raftFpPk counts. It has a note when its
            // comment is neither null nor empty.
            for (Pin pin : post.getPins()) {
                if (pin.getRaftId().equals(raftFpPk)) {
                    hasNote = !TextUtils.isEmpty(pin.getComment());
                    pinned = true;
                    pinId = pin.getPk();
                    break;
                }
            }

            if(pinned) {
                binding.postOptionsNoteToPinTitle.setVisibility(View.VISIBLE);
                // With a note, the row offers removal and gets a red-tinted icon; without one, it
                // offers to add a note.
                if(hasNote) {
                    binding.postOptionsNoteToPinTitle.setText(getString(R.string.remove_note_from_pin));
                    Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_comment_solid);
                    if (icon != null) {
                        // SRC_ATOP paints the red only over the icon's opaque pixels, keeping its
                        // shape.
                        icon.setColorFilter(
                                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(requireContext(), R.color.alert_red), BlendModeCompat.SRC_ATOP)
                        );
                    }
                    binding.postOptionsNoteToPinTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    // pinId is reassigned in the loop, so the lambda needs this effectively final
                    // copy.
                    Integer finalPinId = pinId;
                    binding.postOptionsNoteToPinTitle.setOnClickListener(v -> {
                        getBus().post(new RemoveNoteFromPinClickedEvent(adapter, post, finalPinId));
                        this.dismiss();
                    });
                } else {
                    binding.postOptionsNoteToPinTitle.setText(getString(R.string.add_note_to_pin));
                    Integer finalPinId = pinId;
                    binding.postOptionsNoteToPinTitle.setOnClickListener(v -> {
                        getBus().post(new AddNoteToPinClickedEvent(adapter, post, finalPinId));
                        this.dismiss();
                    });
                }

                binding.postOptionsPinTitle.setText(getString(R.string.chat_options_unpin));
                Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_pin_remove_solid);
                if (icon != null) {
                    icon.setColorFilter(
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(requireContext(), R.color.alert_red), BlendModeCompat.SRC_ATOP)
                    );
                }
                binding.postOptionsPinTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                binding.postOptionsPinTitle.setOnClickListener(v -> {
                    // Unpin sends raftFpPk as a string; isPinnedList is forwarded only in this
                    // event.
                    getBus().post(new UnpinPostClickedEvent(adapter, String.valueOf(raftFpPk), post, isPinnedList));
                    this.dismiss();
                });
            } else {
                binding.postOptionsNoteToPinTitle.setVisibility(View.GONE);
                binding.postOptionsPinTitle.setText(getString(R.string.chat_options_pin));
                binding.postOptionsPinTitle.setOnClickListener(v -> {
                    getBus().post(new PinPostClickedEvent(adapter, String.valueOf(raftFpPk), post));
                    this.dismiss();
                });
            }
        }

        if(!showNavigationOption) {
            binding.viewFullPost.setVisibility(View.GONE);
        }

        // The delete, remove and edit handlers are set even when their rows are hidden, so they
        // only fire from rows left visible.
        binding.postOptionsDeleteContainer.setOnClickListener(v -> {
            getBus().post(new DeletePostClicked(adapter, position, post));
            this.dismiss();
        });

        binding.postOptionsRemoveContainer.setOnClickListener(v -> {
            getBus().post(new AdminDeletePostEvent(adapter, position, post));
            this.dismiss();
        });

        binding.postOptionsEditContainer.setOnClickListener(v -> {
            // fromNav picks EditPostClicked, which also carries the raft key, over EditPost.
            if (fromNav) {
                getBus().post(new EditPostClicked(post, raftFpPk));
            } else {
                getBus().post(new EditPost(post));
            }
            this.dismiss();
        });

        binding.viewFullPost.setOnClickListener(v -> {
            getBus().post(new PostClicked(post, false));
            this.dismiss();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The thank-you dialog shows only for a successful report, but the sheet closes whatever
        // the result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ViewUtils.makeAlertDialog(getActivity(), R.string.thank_you, R.string.report_success_message, R.string.ok, (dialog, which) -> dialog.dismiss()).show();
        }
        this.dismiss();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PostOptionsBottomSheetFragment.
     */
    public static PostOptionsBottomSheetFragment newInstance(String raftPk, Post post, MutablePostsAdapter adapter, int position, boolean fromNav, boolean enablePin, boolean isPinnedList, Integer raftFpPk, boolean showNavigationOption) {
        Bundle args = new Bundle();
        PostOptionsBottomSheetFragment fragment = new PostOptionsBottomSheetFragment();
        // The bundle stays empty and every value goes straight into a field, so nothing here
        // survives recreation.
        fragment.setArguments(args);
        fragment.raftPk = raftPk;
        fragment.post = post;
        fragment.adapter = adapter;
        fragment.position = position;
        // Compares the author's pk with the profile pk and its aliases, so post and its author
        // must be non-null.
        fragment.isMine = fragment.getProfile().getPk().equals(post.getAuthor().getPk()) || fragment.getProfile().hasThisAlias(post.getAuthor().getPk());
        fragment.hasPoll = post.getPoll() != null;
        fragment.fromNav = fromNav;
        fragment.enablePin = enablePin;
        fragment.isPinnedList = isPinnedList;
        fragment.raftFpPk = raftFpPk;
        fragment.showNavigationOption = showNavigationOption;
        return fragment;
    }

    @Override
    protected BaseViewModel getViewModel() {
        return null;
    }
}
