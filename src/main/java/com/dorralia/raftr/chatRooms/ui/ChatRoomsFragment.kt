/*
 * Shows a raft's chat rooms in a paged list and passes the user's actions on those rooms to a view
 * model shared with the host activity. onViewCreated sets up the adapter and scroll listener,
 * copies the raft from the arguments into the view model, observes its two state streams, and then
 * requests the first page. Each fetched page either replaces or extends the adapter's list. The
 * endless scroll listener is attached only while another page exists, and it is detached before
 * each later page is appended. Adapter callbacks and state events drive joins, leaves, mutes, read
 * marks and navigation, and join and leave actions are also sent to analytics.
 */
package com.dorralia.raftr.chatRooms.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.channels.TrackChannels
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.chatRooms.ui.adapter.ChatRoomsAdapter
import com.dorralia.raftr.chatRooms.ui.bottomSheetOptions.ChatRoomsOptionsBottomSheetFragment
import com.dorralia.raftr.databinding.FragmentChatRoomsBinding
import com.dorralia.raftr.events.RoomClickedEvent
import com.dorralia.raftr.events.home.StartCreateChannelEvent
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ChatRoomsFragment() : BaseFragment() {

    /**
     * Set only through the secondary constructor. When the system re-creates the fragment with the
     * empty constructor, this stays null, so opening notification settings then only resets the
     * view model state.
     */
    private var notificationSettingsCallback: (() -> Unit)? = null

    constructor(notificationSettingsCallback: () -> Unit) : this() {
        this.notificationSettingsCallback = notificationSettingsCallback
    }

    private lateinit var binding: FragmentChatRoomsBinding
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * Scoped to the activity, so the instance and its state outlive this fragment's view rather
     * than being rebuilt with it.
     */
    private val chatRoomsViewModel: ChatRoomsViewModel by sharedViewModel(owner = { requireActivity() })
    override val viewModel: ChatRoomsViewModel get() = chatRoomsViewModel
    /**
     * The JvmName is needed because the overridden viewModel property already compiles to a JVM
     * getter named getViewModel, and two methods with that signature would clash.
     */
    @JvmName("chatRoomsViewModelOf") private fun getViewModel(): ChatRoomsViewModel {
        return chatRoomsViewModel
    }

    /**
     * Built when the fragment is constructed, with callbacks bound to this instance. A room click
     * posts a bus event whose pk is converted to Int, and cancelling a join request goes straight
     * to the view model with the row position.
     */
    private val adapter = ChatRoomsAdapter(
        joinPublicRoom = ::joinPublicRoom,
        requestJoinPrivateRoom = ::requestJoinPrivateRoom,
        openChatOptions = ::showChatRoomsOptions,
        clickEvent = {
            chatRoom, _ -> BusProvider.getInstance().post(
                RoomClickedEvent(
                    chatRoom.pk.toInt(),
                    ChatUtils.getChatRoomName(chatRoom)
                )
            )
        },
        cancelJoinAction = {
            chatRoom, position -> getViewModel().cancelRequestJoinPrivateRoom(chatRoom, position)
        }
    )

    /**
     * Invoked just before joining a public room when the user has no rank in the raft.
     */
    var joinRaftListener: (() -> Unit)? = null

    companion object {
        @JvmStatic
        fun newInstance(raft: Raft?, isFromExplore: Boolean, notificationSettingsCallback: () -> Unit) = ChatRoomsFragment(notificationSettingsCallback).apply {
            // The keys "raft" and "is_explore" are read back by getRaftFromIntent and setupUi, so
            // any key renamed here must also be renamed there.
            arguments = Bundle().apply {
                putSerializable("raft", raft)
                putSerializable("is_explore", isFromExplore)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentChatRoomsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupUi()

        with(getViewModel()) {
            // The raft must be set before fetchChatRooms and before setCreateChannelButton,
            // because both of them read it from the view model.
            raft = getRaftFromIntent()
            chatRoomsState.observe(viewLifecycleOwner, ::handleState)
            chatRoomLoadingState.observe(viewLifecycleOwner, ::handleLoadingState)
            fetchChatRooms()
        }

        setCreateChannelButton()
    }

    private fun setCreateChannelButton() {
        // Shown only when the user is an admin and chatChannelsAllowedStatus is non-null. A null
        // raft makes both checks fail, so the button is hidden.
        binding.createNewChannelButton.visibility = if (getViewModel().raft?.userIsAdmin() == true && isCreationAllowed()) View.VISIBLE else View.GONE
    }

    private fun setupUi() {
        binding.rvChatRooms.adapter = adapter
        setupForScrollListener()

        // The overlay starts hidden, and only ShowProgress makes it visible.
        binding.loading.progressOverlay.visibility = View.GONE

        val isExplore = requireArguments().getBoolean("is_explore", false)

        // In explore mode the fragment shows its own toolbar with the raft name, teaser and a back
        // button. Otherwise the toolbar is hidden.
        if (isExplore) {
            binding.chatRoomsToolbar.visibility = View.VISIBLE
            ThemeUtils.setViewBackgroundColor(binding.chatRoomsToolbarContainer, ColorHelper.getBackgroundColor())

            val raft = getRaftFromIntent()
            raft?.let {
                binding.collapsedRaftName.text = it.name
                binding.collapsedRaftSubtitle.text = it.teaser
            }

            binding.backButton.setOnClickListener {
                findNavController().navigateUp()
            }
        }else{
            binding.chatRoomsToolbar.visibility = View.GONE
        }

        binding.createNewChannelButton.setOnClickListener {
            onCreateNewChannel()
        }
    }

    private fun onCreateNewChannel() {
        // Nothing is posted when the view model has no raft.
        getViewModel().raft?.let {
            getBus().post(StartCreateChannelEvent(it))
        }
    }

    private fun setupForScrollListener() {
        // Built around the recycler's layout manager but not attached here. addScrollListener
        // attaches it only after a fetched page reports that another page exists.
        scrollListener = object : EndlessRecyclerViewScrollListener(binding.rvChatRooms.layoutManager) {
            // Loads more chat rooms once the list is scrolled to its end
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // No page number is passed, so the view model decides which page comes next.
                getViewModel().fetchChatRooms()
            }
        }
    }

    private fun handleState(state: ChatRoomsState) {
        // Some states are handled by calling back into the view model with the room and its
        // adapter position. Any state not listed falls through and is ignored.
        when (state) {
            is ChatRoomsState.OnChatRoomsFetched -> onChatRoomsFetched(state)
            is ChatRoomsState.OnOpenChannelInfo -> navigateToRoomInfo(state.room)
            is ChatRoomsState.OnMuteRoomClick -> getViewModel().muteRoom(
                state.room,
                adapterPosition = state.adapterPosition
            )
            is ChatRoomsState.OnUnMuteRoom -> getViewModel().unMuteChannel(
                state.room,
                state.adapterPosition
            )
            is ChatRoomsState.OnOpenNotificationsSettings -> onOpenNotificationSettings()
            is ChatRoomsState.OnMarkRoomAsRead -> getViewModel().markRoomAsRead(
                state.room,
                state.adapterPosition
            )
            is ChatRoomsState.OnLeaveRoom -> onLeaveRoom(state.room, state.adapterPosition)
            is ChatRoomsState.OnChatRoomsEmpty -> onChatRoomsEmpty()
            is ChatRoomsState.OnFetchUpdatedRoom -> onFetchUpdatedRoom(state.room, state.adapterPosition)
            else -> {
                //no-op
            }
        }
    }

    private fun handleLoadingState(state: ChatRoomsLoadingState) {
        when (state) {
            is ChatRoomsLoadingState.ShowShimmer -> binding.loadingChannelsView.visibility = View.VISIBLE
            is ChatRoomsLoadingState.HideShimmer -> binding.loadingChannelsView.visibility = View.GONE
            is ChatRoomsLoadingState.ShowProgress -> binding.loading.progressOverlay.visibility = View.VISIBLE
            is ChatRoomsLoadingState.HideProgress -> binding.loading.progressOverlay.visibility = View.GONE
        }
    }

    private fun onFetchUpdatedRoom(room: Room, adapterPosition: Int) {
        adapter.updateRoom(room, adapterPosition)
    }

    private fun onLeaveRoom(room: Room, adapterPosition: Int) {
        getViewModel().leaveRoom(room, adapterPosition)
        trackOnChatGroupUnjoined(room)
    }

    private fun navigateToRoomInfo(room: Room) {
        (parentFragment as RaftFrontPageFragment).navigateToRoomInfo(room)
        getViewModel().setIdle()
    }

    private fun onChatRoomsFetched(state: ChatRoomsState.OnChatRoomsFetched) {
        // Page 1 replaces the whole list and hides the empty view, and later pages are appended.
        // For example, page 1 with hasNextPage true sets the list and attaches the listener. Page
        // 2 then detaches it, appends, and attaches it again only if page 2 also reports a next
        // page.
        if (state.page == 1) {
            setFirstPage(state.chatRooms)
        } else {
            updateChatRooms(state.chatRooms)
        }

        addScrollListener(state.hasNextPage)
    }

    private fun setFirstPage(chatRooms: List<Room>) {
        adapter.setChatRooms(chatRooms)
        binding.emptyView.visibility = View.GONE
    }

    private fun isCreationAllowed(): Boolean{
        return getViewModel().raft?.chatChannelsAllowedStatus != null
    }

    private fun updateChatRooms(chatRooms: List<Room>) {
        // The listener is removed first because addScrollListener adds it again after every page.
        // RecyclerView keeps a list of scroll listeners, so a second add would register it twice.
        removeScrollListener()

        adapter.addChatRooms(chatRooms)
        binding.rvChatRooms.smoothScrollBy(0, 500) //show the scroll
    }

    private fun addScrollListener(hasNextPage: Boolean) {
        if (hasNextPage) {
            binding.rvChatRooms.addOnScrollListener(scrollListener)
        }
    }

    private fun removeScrollListener() {
        binding.rvChatRooms.removeOnScrollListener(scrollListener)
    }

    private fun onChatRoomsEmpty() {
        // The empty-state texts depend on whether the raft allows channel creation, so the same
        // empty list reads as an invitation to create channels or as a notice that channels are
        // disabled.
        val isCreationAllowed = isCreationAllowed()
        binding.emptyViewTitle.setText(if (isCreationAllowed) R.string.time_to_form_some_channels else R.string.channels_disabled)
        binding.emptyViewSubtitle.setText(if (isCreationAllowed) R.string.no_channels_message else R.string.channels_disabled_message)
        binding.emptyView.visibility = View.VISIBLE
    }

    private fun onOpenNotificationSettings() {
        // The view model state is reset before the callback runs, which matches the pattern in
        // navigateToRoomInfo.
        getViewModel().setIdle()
        notificationSettingsCallback?.invoke()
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

    /**
     * With a raft, this opens the raft channel screen and passes the room pk, room name and raft
     * name. Without one, it falls back to the group chat overload as a room, with no media,
     * message pk 0 and no permission prompt.
     */
    fun navigateToGroupChatFragment(chatRoom : Room){

       val raft = chatRoom.raft
        if(raft  != null){
            //move to chat window
            val bundle = Bundle()
            bundle.putInt("room_pk", chatRoom.pk.toInt())
            bundle.putString("room_name", chatRoom.name)
            bundle.putString("raft_name", raft.name)
            findNavController().navigate(
                R.id.action_chatRoomsFragment_to_raftChannelFragment,
                bundle
            )
        } else{
            navigateToGroupChatFragment(chatRoom.pk.toInt(), chatRoom.name, true, null, 0, false)
        }

    }


    fun navigateToGroupChatFragment(
        chatId: Int,
        chatText: String?,
        isRoom: Boolean,
        mediaUri: Uri?,
        messagePk: Int?,
        showPermissions: Boolean
    ) {
        val bundle = Bundle()
        bundle.putInt("room_pk", chatId)
        bundle.putString("room_name", chatText)
        bundle.putBoolean("room", isRoom)
        bundle.putParcelable("media_uri", mediaUri)
        // message_pk is written only when it is non-null, so the receiving screen finds the key
        // missing rather than a default value.
        messagePk?.let {
            bundle.putInt("message_pk", messagePk)
        }
        bundle.putBoolean("show_permission", showPermissions)
        findNavController().navigate(
            R.id.action_chatRoomsFragment_to_groupChatFragment,
            bundle
        )
    }

    fun navigateToCreateChannelFragment(event: StartCreateChannelEvent) {
        val bundle = Bundle()
        // A room in the event takes precedence, so only one of "room" or "raft" is ever put in the
        // bundle. Both branches set from_navigation to true.
        if (event.room != null) {
            bundle.putSerializable("room", event.room)
            bundle.putBoolean("from_navigation", true)
        } else {
            bundle.putSerializable("raft", event.raft)
            bundle.putBoolean("from_navigation", true)
        }
        findNavController().navigate(
            R.id.action_chatRoomsFragment_to_channelComposerFragment,
            bundle
        )
    }

    fun navigateToRaftFrontPageFragment(pk: Int) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", pk)
        findNavController().navigate(
            R.id.action_chatRoomsFragment_to_raftFrontPageFragment,
            bundle
        )
    }

    private fun showChatRoomsOptions(room: Room, adapterPosition: Int) {
        val fragment = ChatRoomsOptionsBottomSheetFragment(room, adapterPosition)
        // The sheet is shown on the host activity's fragment manager, so the context must be an
        // AppCompatActivity.
        fragment.show(
            (context as AppCompatActivity).supportFragmentManager,
            fragment.tag
        )
    }

    private fun requestJoinPrivateRoom(room: Room, adapterPosition: Int) {
        getViewModel().requestJoinPrivateRoom(room, adapterPosition)
        trackOnChatGroupJoinRequestAction(room, "REQUESTED")
    }

    private fun joinPublicRoom(room: Room, adapterPosition: Int) {
        // A null raft gives a null rank, which is not NONE, so the listener is skipped and only
        // the room join runs.
        if (getViewModel().raft?.myRank == Raft.UserRank.NONE) {
            joinRaftListener?.invoke()
        }
        getViewModel().joinPublicRoom(room, adapterPosition)
        trackOnChatGroupJoined(room)
    }

    /**
     * Analytics trackers
     * */

    private fun trackOnChatGroupJoined(room: Room?){
        // Each tracker builds an event from the user's profile and the room, and requireContext
        // means each one must run while the fragment is attached.
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupJoined(getProfile(), room))
    }

    private fun trackOnChatGroupUnjoined(room: Room?){
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupUnJoined(getProfile(), room))
    }

    private fun trackOnChatGroupJoinRequestAction(room: Room?, joinRequest: String){
        Analytics.with(requireContext()).track(TrackChannels.onChatGroupJoinRequestAction(getProfile(), room, joinRequest))
    }


    private fun getRaftFromIntent(): Raft? {
        // A missing "raft" key gives null, and callers treat that as having no raft.
        return requireArguments().getSerializable("raft") as Raft?
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model is scoped to the activity, so its onDestroy is called here when this
        // fragment is destroyed, even though the view model itself lives on with the activity.
        getViewModel().onDestroy()
    }
}
