/*
 * Hosts the new-conversation screen and turns selections made in CreateMessageView into
 * navigation. onViewCreated builds the view in one of two modes chosen from the arguments, and
 * while started the fragment is registered on the Otto bus so its @Subscribe handlers receive
 * user, room and channel selections and tab bar changes. One selected user goes straight to the
 * group chat destination; several trigger a createPrivateMessageGroup request under a wait
 * overlay, and the resulting room is posted as NavigateChatWithGroup. Requests live in a
 * CompositeDisposable cleared with the view.
 */
package com.dorralia.raftr.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.api.CustomDisposableObserver
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentCreateMessageBinding
import com.dorralia.raftr.events.createmessage.RaftRoomSelectedEvent
import com.dorralia.raftr.events.createmessage.RoomSelectedEvent
import com.dorralia.raftr.events.createmessage.UsersSelectedEvent
import com.dorralia.raftr.events.home.NavigateBackEvent
import com.dorralia.raftr.events.privategroups.HideTabBar
import com.dorralia.raftr.events.privategroups.NavigateChatWithGroup
import com.dorralia.raftr.events.privategroups.ShowTabBar
import com.dorralia.raftr.mvp.view.fragment.CreateMessageView
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

/**
 * Starts a conversation: with one person (a DM), with several (a private group), or in a raft's
 * channel. Hosted by CreateMessageActivity with `raft_selection` set, it picks the raft to post
 * to instead.
 */
class CreateMessageFragment : BaseFragment() {

    /**
     * Serializable so it travels in the messageType argument; a missing value means ALL.
     */
    enum class NewMessageType : Serializable { ALL, RAFTS }

    /**
     * Set only in onCreateViewEvent; the !! uses below rely on that running before onViewCreated.
     */
    private var binding: FragmentCreateMessageBinding? = null
    var createMessageView: CreateMessageView? = null
        private set
    override val viewModel: BaseViewModel? = null
    private val disposables = CompositeDisposable()

    /**
     * Read on each use, so the DM and the group path both forward the image URI given in the
     * arguments, or null.
     */
    private val mediaUri: Uri? get() = arguments?.getParcelable("messageImageUri")

    override fun getPageName(): String = "Create Message"

    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentCreateMessageBinding.inflate(inflater, container, false)
        // Returns the binding just inflated, so the !! here cannot see null.
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments an empty Bundle is used, so every flag reads false and the normal mode
        // is chosen.
        val args = arguments ?: Bundle()
        createMessageView = CreateMessageView(this, binding!!).apply {
            if (args.getBoolean("raft_selection")) {
                // new_list_type is passed as null unless the key exists, because getInt returns 0
                // for a missing key.
                initEditEventView(
                    args.getBoolean("is_regular_post"), args.getBoolean("is_announcement"),
                    if (args.containsKey("new_list_type")) args.getInt("new_list_type") else null,
                    args.getString("token"),
                )
            } else {
                initView(args.getSerializableCompat("messageType", NewMessageType::class.java) ?: NewMessageType.ALL)
            }
        }
        trackPageViewed()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so selections posted while stopped are not
        // handled here.
        BusProvider.register(this)
    }

    override fun onStop() {
        // Unregistered before super.onStop, mirroring the order of registration in onStart.
        BusProvider.unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        // Disposing drops an unfinished group creation, so its callbacks do not run after the view
        // is gone.
        disposables.clear()
        super.onDestroyView()
    }

    /** One person opens the DM; several open (or create) their private group. */
    @Subscribe
    fun onUsersSelected(event: UsersSelectedEvent) {
        val profiles = event.profiles
        // Exactly one profile opens the chat directly with isRoom false and messagePk 0; a null pk
        // ends the handler without navigating.
        if (profiles.size == 1) {
            val person = profiles[0]
            navigateToChatGroupFragment(person.pk ?: return, person.name, false, mediaUri, 0, false)
            return
        }
        // The overlay covers the request, and both onNext and onError close it again.
        showWaitOverlay()
        // Profiles whose pk is null are left out of the members list sent.
        disposables.add(RaftrApiService.getInstance()
            .createPrivateMessageGroup(mapOf("members" to profiles.mapNotNull { it.pk }))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CustomDisposableObserver<Room>() {
                override fun onNext(room: Room) {
                    hideWaitOverlay()
                    // Opening the new room is left to whichever handler receives
                    // NavigateChatWithGroup on the bus.
                    bus.post(NavigateChatWithGroup(room, mediaUri))
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    hideWaitOverlay()
                }
            }))
    }

    @Subscribe
    fun onRoomSelected(event: RoomSelectedEvent) {
        // A null room is ignored.
        event.room?.let { bus.post(NavigateChatWithGroup(it, mediaUri)) }
    }

    @Subscribe
    fun onRaftRoomSelected(event: RaftRoomSelectedEvent) {
        val room = event.room ?: return
        findNavController().navigate(R.id.raftChannelFragment, Bundle().apply {
            // The channel screen gets room.pk converted to Int, the room name, and the raft's
            // name, null when the room has no raft.
            putInt("room_pk", room.pk.toInt())
            putString("room_name", room.name)
            putString("raft_name", room.raft?.name)
        })
    }

    @Subscribe
    fun onHideTabBar(event: HideTabBar) {
        createMessageView?.hideTabBar()
        // The bottom bar shows a name only when exactly one profile is chosen; with several the
        // name is null but the bar still shows.
        val name = event.profiles.singleOrNull()?.name
        createMessageView?.setBottomContainerVisibility(event.profiles.isNotEmpty(), name)
    }

    @Subscribe
    fun onShowTabBar(event: ShowTabBar) {
        createMessageView?.showTabBar()
        // Showing the tab bar always hides the bottom container again.
        createMessageView?.setBottomContainerVisibility(false, null)
    }

    /** A chosen channel (or raft, when picking where to post) enables the button. */
    fun onSelectionChanged(name: String?, selected: Boolean) {
        createMessageView?.setBottomContainerVisibility(selected, name)
    }

    /**
     * Both overlay calls do nothing when activityPresenter is null.
     */
    private fun showWaitOverlay() = activityPresenter?.showWaitOverlay()

    private fun hideWaitOverlay() = activityPresenter?.closeWaitOverlay()

    fun onNavigationBack(event: NavigateBackEvent) {
        // Pops this screen; the event argument is not read.
        findNavController().popBackStack()
    }

    fun navigateToChatGroupFragment(
        roomPk: Int, roomName: String?, isRoom: Boolean, mediaUri: Uri?, messagePk: Int, showPermission: Boolean,
    ) {
        // The same keys the explore action uses for groupChatFragment, so both routes hand the
        // chat the same arguments.
        findNavController().navigate(R.id.groupChatFragment, Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("room", isRoom)
            putParcelable("media_uri", mediaUri)
            putInt("message_pk", messagePk)
            putBoolean("show_permission", showPermission)
        })
    }

    /** Opens a private group; replaces this screen so back returns where the user came from. */
    fun navigateToGroupChatFragment2(
        roomPk: Int, roomName: String, isRoom: Boolean, mediaUri: Uri?, messagePk: Int?, showPermission: Boolean,
    ) {
        // The pop comes before navigate so the chat takes this screen's place; a null messagePk
        // becomes 0.
        findNavController().popBackStack()
        navigateToChatGroupFragment(roomPk, roomName, isRoom, mediaUri, messagePk ?: 0, showPermission)
    }
}
