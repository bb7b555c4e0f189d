/*
 * Shows a room's polls in a paged list and lets the user vote, remove a vote or open the list of
 * votes. When the view is created, the fragment reads the room from its arguments, starts watching
 * the view model's state and loading LiveData, sets up the list and requests the first page. Each
 * state it receives replaces or extends the adapter's list, or updates one message, and then the
 * view model is set back to idle. Scrolling requests further pages while the last result said more
 * exist. The fragment is registered with the bus only between onStart and onStop.
 */
package com.dorralia.raftr.channel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.PollOptionRest
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.chat.polls.ChatPollVotesBottomSheetFragment
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentChatroomPollsBinding
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.CommentsItemDecorator
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChatRoomPollsFragment : BaseFragment(){

    /**
     * Koin's sharedViewModel scopes this view model to the host activity, so its state outlives
     * this fragment's view and is shared with other fragments of that activity.
     */
    override val viewModel: ChatRoomPollsViewModel by sharedViewModel()
    private lateinit var binding: FragmentChatroomPollsBinding

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChatroomPollsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Registration here is undone in onStop, so bus events reach this fragment only while it
        // is started.
        BusProvider.register(this)
    }

    override fun onStop() {
        super.onStop()
        BusProvider.unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed even if the
        // fragment itself lives on.
        viewModel.raftChannelState.observe(viewLifecycleOwner){
            handleChatRoomPollsState(it)
        }

        // requireArguments throws if no arguments were set, and the cast to the non-null Room
        // throws if the "room" entry is missing.
        viewModel.room = requireArguments().getSerializableCompat("room", Room::class.java) as Room

        observeLoadingState()
        setupUi()
        // A re-created view restarts paging from the first page, which getChatRoomPolls loads.
        pollsPage = 1
        viewModel.getChatRoomPolls()
    }

    /**
     * Holds the last page number requested; it is raised before each next-page call, so the first
     * load-more trigger asks for page 2.
     */
    var pollsPage = 1
    /**
     * Overwritten by the hasMore flag of every result, and checked before any next-page request.
     */
    var hasMorePolls = true

    private fun handleChatRoomPollsState(state: ChatRoomPollsState) {
        when (state) {
            ChatRoomPollsState.OnIdle -> {}
            is ChatRoomPollsState.OnPollsReceived -> {
                onMediaReceived(state.messages, state.hasMore)
            }
            is ChatRoomPollsState.OnPollsNextPageReceived -> {
                onMediaNextPageReceived(state.messages, state.hasMore)
            }
            is ChatRoomPollsState.OnPollOptionVoted -> {
                onMessageUpdated(state.message)
            }
            else -> {}
        }
    }

    private fun onMessageUpdated(message: MessageDetail) {
        adapter.updateMessage(message)
    }

    private fun onMediaNextPageReceived(messages: List<MessageDetail>, hasMore: Boolean) {
        hasMorePolls = hasMore
        adapter.updateList(messages)
        viewModel.setIdle()
    }

    private fun onMediaReceived(messages: List<MessageDetail>, hasMore: Boolean) {
        hasMorePolls = hasMore
        // The first page clears the adapter before adding, while next pages in
        // onMediaNextPageReceived append.
        adapter.updateList(messages, true)
        viewModel.setIdle()
    }

    private fun setupUi(){

        binding.backButton.setOnClickListener {
            onBackPressed()
        }

        binding.pollsList.addItemDecoration(
            CommentsItemDecorator(requireContext(), ContextCompat.getColor(requireContext(), R.color.white), 10f)
        )

        // The cast below needs pollsList to already have a LinearLayoutManager, otherwise it
        // throws.
        binding.pollsList.adapter = adapter
        // Loads the next page of polls while more are available
        binding.pollsList.addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(binding.pollsList.layoutManager as LinearLayoutManager) {
            // The listener's own page argument is ignored; pollsPage drives the request instead.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                if (hasMorePolls) {
                    pollsPage++
                    viewModel.getChatRoomPollsNextPage(pollsPage)
                }
            }
        })
    }

    private fun onBackPressed(){
        requireActivity().onBackPressed()
    }

    /**
     * The host activity must be MainActivity, or these casts throw; its shared loader is shown and
     * hidden according to the view model's loading state.
     */
    private fun observeLoadingState(){
        viewModel.loadingState.observe(viewLifecycleOwner) {
            when (it) {
                is LoadingState.Loading -> {
                    (requireActivity() as MainActivity).showBaseLoading()
                }

                is LoadingState.OnIdle -> {
                    (requireActivity() as MainActivity).hideBaseLoading()
                }
                else -> {

                }
            }
        }
    }

    /**
     * Built when the fragment is constructed, with method references, so every click in a row
     * calls back into this fragment.
     */
    private val adapter = ChatRoomPollsAdapter(
        ::onPollOptionClicked,
        ::onRemoveMyVote,
        ::onVotesClicked,
    )

    private fun onVotesClicked(message: MessageDetail) {
        val fragment = ChatPollVotesBottomSheetFragment.newInstance(message)
        fragment.show(parentFragmentManager, fragment.tag)
    }
    private fun setFollowForUser(profile: Profile, follow: Boolean) {
        if (follow) {
            viewModel.followUser(profile)
        } else {
            viewModel.unfollowUser(profile)
        }
    }

    private fun onRemoveMyVote(message: MessageDetail, option: PollOptionRest) {
        viewModel.removeMyVote(message, option.pk.toString())
    }

    private fun onPollOptionClicked(message: MessageDetail, option: PollOptionRest) {
        // Clicks are ignored unless the fragment is visible; when one counts, the analytics event
        // is sent before the vote request.
        if (isVisible) {
            trackChatMessagePollVoted(viewModel.room, message, message.poll)
            viewModel.voteOnPoll(message, option.pk.toString())
        }
    }

    private fun trackChatMessagePollVoted(room: Room, message: MessageDetail, poll: Poll?) {
        Analytics.with(requireContext())
            .track(TrackChannels.onChatMessagePollVoted(profile, null, room, message, poll))
    }


}
