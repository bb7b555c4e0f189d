/*
 * Lists join requests, suggestions or pending invitations for a channel, chosen by an integer mode
 * from the arguments. The presenter gets two callbacks that track an analytics event for an
 * approved or a removed join request, each tagged with a fixed label and the fragment's profile.
 * onViewCreated passes the presenter the room key string, an optional serialized Room and the
 * mode.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.mvp.model.fragment.ChannelRequestsModel
import com.dorralia.raftr.mvp.presenter.fragment.ChannelRequestsPresenter
import com.dorralia.raftr.mvp.view.fragment.ChannelRequestsView

class ChannelRequestsFragment : BaseFragment() {
    private var presenter: ChannelRequestsPresenter? = null

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_channel_requests,
            container, false)
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        // Both lambdas call trackChatGroupJoinRequestAction and differ only in the label string
        // passed along with the Room.
        presenter = ChannelRequestsPresenter(
            ChannelRequestsModel(), ChannelRequestsView(this, mRootView), activityPresenter,
            { room : Room -> trackChatGroupJoinRequestAction(room, "APPROVED") },
            { room: Room -> trackChatGroupJoinRequestAction(room, "REMOVED") })

        return presenter as ChannelRequestsPresenter
    }

    override val viewModel: BaseViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter!!.initialize(
            requireArguments().getString("room_pk"),
            requireArguments().getSerializable("room") as Room?,
            requireArguments().getInt("mode", CHANNEL_REQUESTS_MODE)
        )
    }

    private fun trackChatGroupJoinRequestAction(room: Room, joinRequest: String) {
        // requireContext throws if the fragment is no longer attached when a callback runs.
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupJoinRequestAction(profile, room, joinRequest))
    }

    companion object {
        const val CHANNEL_REQUESTS_MODE = 1
        const val CHANNEL_SUGGESTIONS_MODE = 2
        const val CHANNEL_PENDING_INVITATIONS_MODE = 3
    }
}
