/*
 * Shows a paginated list of chat room events for the Room passed in the fragment arguments, with
 * the view model shared through Koin. onViewCreated attaches the state observer, hands the room to
 * the view model, wires the loading overlay and the list, then asks for the first page. A
 * first-page result replaces the adapter's list, resets the page counter to 1 and attaches a
 * scroll listener. Scrolling near the end requests the next page while the last result reported
 * more. Tapping an event navigates to an isolated view of its post.
 */
package com.dorralia.raftr.channel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentChatroomEventsBinding
import com.dorralia.raftr.utils.CommentsItemDecorator
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChatRoomEventsFragment : BaseFragment() {

    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so its state is shared with
     * other fragments of that activity.
     */
    override val viewModel: ChatRoomEventsViewModel by sharedViewModel()

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    private lateinit var binding: FragmentChatroomEventsBinding
    /**
     * Created with the fragment rather than the view; each tapped item is forwarded to
     * onEventClicked.
     */
    private val adapter = ChatRoomEventsAdapter(profile) { onEventClicked(it) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChatroomEventsBinding.inflate(inflater, container, false)
        return binding.root
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.raftChannelState.observe(viewLifecycleOwner) {
            handleChatRoomEventsState(it)
        }
        // The "room" argument is required: if it is missing, the !! throws a NullPointerException.
        viewModel.setRoom(requireArguments().getSerializableCompat("room", Room::class.java)!!)

        observeLoadingState()
        setupUi()
        viewModel.getChatRoomEvents()
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    private fun handleChatRoomEventsState(state: ChatRoomEventsState) {
        when (state) {
            is ChatRoomEventsState.OnEventsReceived -> onEventsReceived(state.messages, state.hasMore)
            is ChatRoomEventsState.OnEventsNextPageReceived -> onEventsNextPageReceived(state.messages, state.hasMore)
            is ChatRoomEventsState.OnIdle -> Unit
            else -> Unit
        }
    }

    /**
     * eventsPage is the last page requested, starting at 1; hasMoreEvents stops further requests
     * once a result reports no more.
     */
    var eventsPage = 1
    var hasMoreEvents = true

    private fun onEventsNextPageReceived(messages: List<MessageDetail>, hasMore: Boolean) {
        hasMoreEvents = hasMore
        adapter.updateList(messages)
        // After each result is consumed the view model is set back to idle, a state this fragment
        // ignores.
        viewModel.setIdle()
    }

    private fun onEventsReceived(messages: List<MessageDetail>, hasMore: Boolean) {
        hasMoreEvents = hasMore
        adapter.updateList(messages, true)
        viewModel.setIdle()
        // Resetting to 1 makes the next load-more request page 2, since onLoadMore increments
        // before asking.
        eventsPage = 1
        addPaginationListener()
    }

    private fun addPaginationListener() {
        binding.eventsList.addOnScrollListener(object :
            EndlessRecyclerViewScrollListener(binding.eventsList.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // When the last result reported no more, the page counter stays unchanged and
                // nothing is requested.
                if (hasMoreEvents) {
                    eventsPage += 1
                    viewModel.getChatRoomEventsPage(eventsPage)
                }
            }
        })
    }

    private fun setupUi() {
        binding.backButton.setOnClickListener { onBackPressed() }
        binding.eventsList.addItemDecoration(
            CommentsItemDecorator(
                requireContext(),
                ContextCompat.getColor(requireContext(), R.color.background_grey), 1f
            )
        )

        // Removes earlier scroll listeners; the pagination listener is only added once the first
        // page arrives.
        binding.eventsList.clearOnScrollListeners()

        binding.eventsList.adapter = adapter

        val dividerItemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        ContextCompat.getDrawable(
            requireContext(),
            R.drawable.courses_divider
        )?.let { dividerItemDecoration.setDrawable(it) }
        binding.eventsList.addItemDecoration(dividerItemDecoration)
    }

    private fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    private fun observeLoadingState() {
        viewModel.loadingState.observe(viewLifecycleOwner) {
            // Loading states other than these two leave the overlay's visibility as it is.
            if (it is LoadingState.Loading) {
                binding.loading.root.visibility = View.VISIBLE
            } else if (it is LoadingState.OnIdle) {
                binding.loading.root.visibility = View.GONE
            }
        }
    }

    private fun onEventClicked(message: MessageDetail) {
        // The message must carry a post, or the !! throws; its pk is passed as a string under
        // "post_id".
        val params = bundleOf("post_id" to message.post!!.pk.toString())
        findNavController().navigate(
            R.id.action_chatRoomEventsFragment_to_isolatedViewFragment,
            params
        )
    }

}
