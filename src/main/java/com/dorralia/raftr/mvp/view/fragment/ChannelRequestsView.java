/*
 * Fragment view that shows, in one RecyclerView under a back-navigating toolbar, either a
 * channel's join or suggestion requests or its pending invites. initView must run first: it sets
 * up the action bar and a scroll listener whose onLoadMore posts LoadMoreRequests. Pages then
 * arrive through initRequests or initPendingInvites; the first page creates the adapter and later
 * ones are added to it. The remind-all label posts RemindAllEvent, and remindAllSuccess greys it
 * out and disables it.
 */
package com.dorralia.raftr.mvp.view.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.dorralia.raftr.R;
import com.dorralia.raftr.adapters.ChannelRequestsAdapter;
import com.dorralia.raftr.adapters.PendingInvitesAdapter;
import com.dorralia.raftr.api.entities.ChatRoomRequest;
import com.dorralia.raftr.api.entities.Profile;
import com.dorralia.raftr.base.BaseFragment;
import com.dorralia.raftr.base.BaseFragmentView;
import com.dorralia.raftr.events.LoadMoreRequests;
import com.dorralia.raftr.events.joinrequests.RemindAllEvent;
import com.dorralia.raftr.fragments.ChannelRequestsFragment;
import com.dorralia.raftr.utils.BusProvider;
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener;

import java.util.List;

public class ChannelRequestsView extends BaseFragmentView {

    @BindView(R.id.requests_list)
    RecyclerView requestsList;
    @BindView(R.id.toolbar_title)
    TextView title;
    @BindView(R.id.channel_remind_all)
    TextView remindAll;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private ChannelRequestsAdapter channelRequestsAdapter;
    private PendingInvitesAdapter pendingInvitesAdapter;

    public ChannelRequestsView(BaseFragment fragment, View view) {
        super(fragment, view);
    }

    public void initView() {
        getActivity().setSupportActionBar(toolbar);
        getActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_back);
        // The list must already have a LinearLayoutManager or a subclass, or this cast fails.
        // Load-more posts through BusProvider.getInstance(), not through getBus().
        requestsList.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) requestsList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                BusProvider.getInstance().post(new LoadMoreRequests());
            }
        });
    }

    public void initRequests(List<ChatRoomRequest> chatRoomRequests, int requestType) {
        // CHANNEL_SUGGESTIONS_MODE shows the suggest title, and any other value shows the join
        // title. The type is passed only when the adapter is first created.
        if (requestType == ChannelRequestsFragment.CHANNEL_SUGGESTIONS_MODE) {
            title.setText(getActivity().getString(R.string.chat_channel_info_suggest_requests));
        } else {
            title.setText(getActivity().getString(R.string.chat_channel_info_join_requests));
        }
        // The adapter is null on the first page or after resetAdapters. A new adapter then
        // replaces what the list shows, while later pages go through add on the existing one.
        if (channelRequestsAdapter == null ) {
            channelRequestsAdapter = new ChannelRequestsAdapter(getActivity(), chatRoomRequests, requestType);
            requestsList.setAdapter(channelRequestsAdapter);
        } else {
            channelRequestsAdapter.add(chatRoomRequests);
        }
    }

    public void initPendingInvites(List<Profile> pendingInvites) {
        title.setText(getActivity().getString(R.string.pending_invites));
        // Only the invites path makes remind-all visible; initRequests never changes its
        // visibility.
        remindAll.setVisibility(View.VISIBLE);
        if (pendingInvitesAdapter == null) {
            pendingInvitesAdapter = new PendingInvitesAdapter(getActivity(), pendingInvites);
            requestsList.setAdapter(pendingInvitesAdapter);
        } else {
            pendingInvitesAdapter.add(pendingInvites);
        }
    }

    @OnClick(R.id.channel_remind_all)
    public void onRemindAllClicked() {
        getBus().post(new RemindAllEvent());
    }

    public void remindAllSuccess() {
        remindAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey));
        remindAll.setText(getActivity().getString(R.string.reminder_sent_spaced));
        // Disabling the label stops further taps from posting another RemindAllEvent.
        remindAll.setEnabled(false);
    }

    public void resetAdapters() {
        // Only the requests adapter is cleared, and the invites adapter is kept. The next
        // initRequests then builds a new adapter that replaces the list contents instead of adding
        // to them.
        channelRequestsAdapter = null;
    }
}
