/*
 * Shows the user's chat rooms or filter-based wildcard entities in a single RecyclerView, swapping
 * between two adapters depending on which state the activity-shared YourRaftsViewModel emits.
 * onViewCreated observes yourRaftsState and requests the first page for the profile's community.
 * handleHomeState then sends first-page states to the replace handlers and next-page states to the
 * append handlers. An endless scroll listener is detached before every list update and reattached
 * only while hasNextPage is true. Navigation is delegated to a parent HomeFragment, and room
 * actions go through the view model with the active community pk.
 */
package com.dorralia.raftr.yourRafts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentYourRaftChatBinding
import com.dorralia.raftr.events.home.CreateMessageEvent
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.home.ui.HomeFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.showMuteBottomSheet
import com.dorralia.raftr.views.ChannelOptionsBottomSheetFragment
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import com.dorralia.raftr.views.HomeFilterByBottomSheetFragment
import com.dorralia.raftr.yourRafts.adapter.WildcardEntityAdapter
import com.dorralia.raftr.yourRafts.adapter.YourRaftsChatRoomsAdapter
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class YourRaftsChatFragment : BaseFragment() {
    private lateinit var binding: FragmentYourRaftChatBinding
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * Set only through newInstance. It receives true when a fetched first page of rooms has any
     * unread room and false on empty lists; when it is null, every invocation is skipped by the
     * safe call.
     */
    private var callbackUnreadMessages: ((Boolean) -> Unit)? = null

    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so other fragments of that
     * activity see the same filter and state.
     */
    override val viewModel by sharedViewModel<YourRaftsViewModel>()
    /**
     * The adapter's lambdas are positional. They open a group chat, search raft channels, open
     * general search, and show a channel options sheet.
     */
    private val adapter = YourRaftsChatRoomsAdapter(
        { chatRooms ->
            navigateToGroupChat(chatRooms)
        },
        { navigateToSearchResultsFragment(SearchType.RAFT_CHANNEL.toString()) },
        { navigateToSearchResults() },
        {
            val fragment = ChannelOptionsBottomSheetFragment(it)
            // Each sheet action calls back into this fragment, so confirmation dialogs and the
            // community pk lookup stay here rather than in the sheet.
            fragment.callbackLeaveRoom = { room -> onLeaveRoom(room) }
            fragment.callbackMarkRoomAsRead = { room -> onMarkRoomAsRead(room) }
            fragment.callbackMuteRoom = { room -> onMuteRoom(room) }
            fragment.callbackUnMuteRoom = { room -> onUnMuteRoom(room) }
            fragment.show(parentFragmentManager, fragment.tag)
        }
    )

    /**
     * Starts on the ALL_CHAT_UPDATES filter id; setFilter keeps it in step with the view model
     * afterwards.
     */
    private  val wildcardAdapter = WildcardEntityAdapter(
        HomeFilterByBottomSheetFragment.ChatFilterType.ALL_CHAT_UPDATES.id,
        { room -> navigateToGroupChat(room) },
        { profile ->
            BusProvider.getInstance()
                .post(
                    StartGroupChatScreenEvent(
                        profile.pk,
                        profile.name,
                        isCreateChatRoom = false,
                        members = null,
                        isPendingProfile = viewModel.filter == HomeFilterByBottomSheetFragment.ChatFilterType.PENDING_INVITES.id
                    )
                )
        },
        {
            // The filter is read at click time. ALL_CHAT_UPDATES opens raft search,
            // DIRECT_MESSAGES or GROUPS_MANAGED opens messages, and any other filter does nothing.
            val filter = viewModel.filter
            if (filter == HomeFilterByBottomSheetFragment.ChatFilterType.ALL_CHAT_UPDATES.id){
                navigateToSearchResultsFragment(SearchType.RAFT.toString())
            } else if (filter == HomeFilterByBottomSheetFragment.ChatFilterType.DIRECT_MESSAGES.id ||
                filter == HomeFilterByBottomSheetFragment.ChatFilterType.GROUPS_MANAGED.id){
                navigateToMessagesFragment()
            }
        },
        { BusProvider.getInstance().post(CreateMessageEvent()) }
    )

    private fun onUnMuteRoom(room: Room) {
        // The pk comes from the shared preferences' own profile and is sent as a string, unlike
        // fetchChatRooms, which falls back to the home community.
        viewModel.unMuteRoom(room, getSharedPreferences().ownProfile.activeCommunity.pk.toString())
    }

    private fun onMuteRoom(room: Room) {
        // Tracking and the mute request happen only inside the callback, that is, after the user
        // picks a mute option.
        showMuteBottomSheet(requireContext()) { muteOption ->
            Analytics.with(requireContext())
                .track(TrackChannels.onChatGroupMuteUpdated(getProfile(), null, "MUTE_CHANNEL"))
            viewModel.muteRoom(room, muteOption, getSharedPreferences().ownProfile.activeCommunity.pk.toString())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentYourRaftChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner ties the observer to this view's lifetime, not to the
        // fragment's.
        viewModel.yourRaftsState.observe(viewLifecycleOwner) {
            handleHomeState(it)
        }

        fetchChatRooms()
        setupUi()
        // The loading view is hidden only by the first-page handlers; next-page states leave it
        // unchanged.
        binding.loadingChatView.visibility = View.VISIBLE
    }

    private fun setupUi() {
        binding.recyclerView.adapter = adapter
        val linearLayoutManager = binding.recyclerView.layoutManager
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // page and totalItemsCount are ignored, because the view model decides which page
                // comes next.
                viewModel.fetchNextPage()
            }
        }
    }

    private fun handleHomeState(yourRaftsState: YourRaftsState) {
        // The when has no else branch, so any other state subtype is ignored here.
        when (yourRaftsState){
            is YourRaftsState.OnYourRaftsChatFetched -> {
                onChatRoomsFetched(yourRaftsState.chatRooms, yourRaftsState.hasNextPage)
            }
            is YourRaftsState.OnYourRaftsWildcardFetched -> {
                onEntitiesFetched(yourRaftsState.entities, yourRaftsState.hasNextPage)
            }
            is YourRaftsState.OnYourRaftsChatNextPageFetched -> {
                onChatRoomsNextPageFetched(yourRaftsState.chatRooms, yourRaftsState.hasNextPage)
            }
            is YourRaftsState.OnYourRaftsWildcardNextPageFetched -> {
                onEntitiesNextPageFetched(yourRaftsState.entities, yourRaftsState.hasNextPage)
            }
        }
    }

    private fun onChatRoomsFetched(chatRooms: List<Room>, hasNextPage: Boolean) {
        binding.loadingChatView.visibility = View.GONE
        // The adapter is reassigned because both adapters share this RecyclerView, and the
        // previous state may have installed wildcardAdapter.
        binding.recyclerView.adapter = adapter
        // RecyclerView keeps scroll listeners in a list and does not check for duplicates.
        // Removing first stops repeated adds from firing onLoadMore several times per scroll.
        removeScrollListener()
        if (chatRooms.isEmpty()){
            adapter.clear()
            callbackUnreadMessages?.invoke(false)
        } else {
            adapter.updateList(chatRooms)
            addScrollListener(hasNextPage)

            // For example, rooms with offline counts [0, 3] report true, while [0, 0] reports
            // false.
            if (chatRooms.any { it.offlineMessageCount > 0 }){
                callbackUnreadMessages?.invoke(true)
            } else {
                callbackUnreadMessages?.invoke(false)
            }
        }
    }

    /**
     * Unlike the room path, a non-empty entity list does not invoke callbackUnreadMessages, so the
     * last reported value stays in place.
     */
    private fun onEntitiesFetched(entities: List<WildcardEntity>, hasNextPage: Boolean) {
        binding.loadingChatView.visibility = View.GONE
        binding.recyclerView.adapter = wildcardAdapter
        removeScrollListener()
        if (entities.isEmpty()){
            wildcardAdapter.clear()
            callbackUnreadMessages?.invoke(false)
        } else {
            wildcardAdapter.updateList(entities)
            addScrollListener(hasNextPage)
        }
    }

    /**
     * Rows are appended, not replaced. When hasNextPage is false the listener stays off, so paging
     * stops until a new first page arrives.
     */
    private fun onChatRoomsNextPageFetched(chatRooms: List<Room>, hasNextPage: Boolean) {
        removeScrollListener()
        adapter.addEntriesToList(chatRooms)
        addScrollListener(hasNextPage)
    }

    private fun onEntitiesNextPageFetched(entities: List<WildcardEntity>, hasNextPage: Boolean) {
        removeScrollListener()
        wildcardAdapter.addEntriesToList(entities)
        addScrollListener(hasNextPage)
    }

    private fun removeScrollListener() {
        binding.recyclerView.removeOnScrollListener(scrollListener)
    }

    /**
     * With no next page the listener is left detached, so scrolling to the end triggers nothing.
     */
    private fun addScrollListener(hasNextPage: Boolean) {
        if (hasNextPage) {
            binding.recyclerView.addOnScrollListener(scrollListener)
        }
    }

    private fun navigateToSearchResults() {
        // All navigation helpers do nothing when the parent is not a HomeFragment.
        if (parentFragment is HomeFragment) {
            (parentFragment as HomeFragment).navigateToSearchFragment()
        }
    }

    fun navigateToSearchRaftChannels() {
        if (parentFragment is HomeFragment) {
            (parentFragment as HomeFragment).navigateToSearchFragmentRaftChannels()
        }
    }

    private fun navigateToGroupChat(chatRoom: Room) {
        if (parentFragment is HomeFragment) {
            (parentFragment as HomeFragment).navigateToGroupChatFragment(chatRoom)
        }
    }

    private fun navigateToSearchResultsFragment(mode: String) {
        if (parentFragment is HomeFragment) {
            (parentFragment as HomeFragment).navigateToSearchResultsFragment(mode)
        }
    }

    private fun navigateToMessagesFragment() {
        if (parentFragment is HomeFragment) {
            (parentFragment as HomeFragment).navigateToMessagesFragment(null)
        }
    }

    private fun fetchChatRooms() {
        // activeCommunity takes precedence; homeCommunity is used only when the active one is
        // null.
        val community = getProfile().activeCommunity ?: getProfile().homeCommunity
        viewModel.fetchContent(community.pk)
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    private fun onLeaveRoom(room: Room) {
        // Analytics and leaveRoom run only on the positive button; cancel just closes the dialog.
        ViewUtils.makeAlertDialog(
            activity,
            R.string.info_leave_dialog_title,
            R.string.info_leave_dialog_body,
            R.string.info_leave_dialog_positive,
            { dialog, _ ->
                Analytics.with(requireContext())
                    .track(TrackChannels.onChatGroupUnJoined(getProfile(), room))
                viewModel.leaveRoom(room, getSharedPreferences().ownProfile.activeCommunity.pk.toString())
                dialog.dismiss()
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        )
            .show()
    }

    private fun onMarkRoomAsRead(room: Room) {
        viewModel.markRoomAsRead(room, getSharedPreferences().ownProfile.activeCommunity.pk.toString())
    }

    /**
     * Called from outside. It updates the view model and adapter filter first, then refetches, so
     * the next first-page state replaces the list and may swap the adapter.
     */
    fun setFilter(filter: Int) {
        viewModel.setFilter(filter)
        wildcardAdapter.setFilterBy(filter)
        fetchChatRooms()
    }

    private fun setCallback(callbackUnreadMessages: ((Boolean) -> Unit)? = null) {
        this.callbackUnreadMessages = callbackUnreadMessages
    }

    companion object {
        @JvmStatic
        fun newInstance(callbackUnreadMessages: ((Boolean) -> Unit)? = null): YourRaftsChatFragment {
            val fragment = YourRaftsChatFragment()
            fragment.setCallback(callbackUnreadMessages)
            return fragment
        }
    }
}
