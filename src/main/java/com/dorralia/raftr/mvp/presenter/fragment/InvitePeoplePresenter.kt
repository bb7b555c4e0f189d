/*
 * Handles one of three modes, chosen by whichever initialize method runs: inviting to a channel,
 * inviting to a raft, or picking people for a raft being created. The mode decides which model
 * search runs, what Next does and which callback ends the flow. Searches are paged. A new query
 * resets the page and the adapters, while LoadMoreInviteUsers advances the page without a reset.
 * Results, selections and invite or creation outcomes arrive as Otto events. Failures close the
 * overlay and show the event's message, or a generic one.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.body.CreateRaftBody
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.InviteNextClicked
import com.dorralia.raftr.events.InviteUserFailedEvent
import com.dorralia.raftr.events.InviteUserSuccessEvent
import com.dorralia.raftr.events.LoadMoreInviteUsers
import com.dorralia.raftr.events.SearchInviteUsers
import com.dorralia.raftr.events.SearchUsersFailedEvent
import com.dorralia.raftr.events.SearchUsersSuccessEvent
import com.dorralia.raftr.events.createraft.CreateRaftDisabledEvent
import com.dorralia.raftr.events.createraft.CreateRaftEvent
import com.dorralia.raftr.events.createraft.CreateRaftFailedEvent
import com.dorralia.raftr.events.createraft.CreateRaftSuccessEvent
import com.dorralia.raftr.mvp.model.fragment.InvitePeopleModel
import com.dorralia.raftr.mvp.view.fragment.InvitePeopleView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * Picks people to invite to (or suggest for) a raft or a channel, or to add to a raft being
 * created, which is created when the terms are accepted.
 */
class InvitePeoplePresenter(
    private val model: InvitePeopleModel,
    private val view: InvitePeopleView,
    activityPresenter: BasePresenter?,
    private val callbackRaftCreated: (Raft) -> Unit,
    private val callbackRaftInvited: (String?, List<Int>, Boolean) -> Unit,
    private val callbackChannelInvited: (Room, List<Int>, Boolean) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /** Posted by a person row when it is selected or unselected. */
    class UserSelectionEvent(val user: Profile, val selected: Boolean)

    /**
     * Starts as raft invite; only the initialize methods change it.
     */
    private var invitationType = RAFT_INVITE
    /**
     * Set only for channel invites; onInvited needs it to choose the channel callback.
     */
    private var room: Room? = null

    fun initializeChannelInvitation(raftId: Int, roomId: String, roomName: String?, isInvite: Boolean, room: Room) {
        invitationType = ROOM_INVITE
        this.room = room
        model.raftPk = raftId
        model.roomId = roomId
        model.isInvite = isInvite
        view.setTitle(isInvite)
        view.initRoomInvite(roomName)
        view.handleNext(invitationType, false)
        // Each initialize ends with an unfiltered search for the first page.
        search(null)
    }

    fun initializeRaftInvitation(raftId: Int, raftName: String?, communityPk: Int, participant: Profile?, isInvite: Boolean, raft: Raft?) {
        invitationType = RAFT_INVITE
        model.raftPk = raftId
        model.raft = raft
        model.isInvite = isInvite
        // A negative community pk is stored as null. For example, -1 becomes null while 0 stays 0.
        model.setCommunityPk(if (communityPk >= 0) communityPk else null)
        view.setTitle(isInvite)
        view.initRaftInvite(participant, raftName)
        view.handleNext(invitationType, participant != null)
        search(null)
    }

    fun initializeRaftCreation(body: CreateRaftBody) {
        invitationType = RAFT_CREATION
        model.body = body
        // Raft creation searches within the user's active community.
        model.setCommunityPk(model.getOwnProfile().activeCommunity.pk)
        view.setTitle(isInvite = true, isCreation = true)
        view.handleNext(invitationType, false)
        search(null)
    }

    private fun search(query: String?) {
        model.setQuery(query)
        // The page and the adapters are reset before loading, so results from an earlier query are
        // cleared first.
        model.resetPage()
        view.resetAdapters()
        loadPage()
    }

    private fun loadPage() {
        // Raft creation takes the else branch and uses the plain user search.
        when (invitationType) {
            ROOM_INVITE -> model.searchUsersForRoomInvite()
            RAFT_INVITE -> model.searchUsersForRaftInvite()
            else -> model.searchUsers()
        }
    }

    /**
     * An empty query becomes null, the same as the first unfiltered search.
     */
    @Subscribe
    fun onSearch(event: SearchInviteUsers) = search(event.query.ifEmpty { null })

    @Subscribe
    fun onLoadMore(event: LoadMoreInviteUsers) {
        // Unlike search, this keeps the adapters and the query from the last search and only moves
        // the page index forward.
        model.incrementPageIndex()
        loadPage()
    }

    @Subscribe
    fun onUsersFound(event: SearchUsersSuccessEvent) = view.processUsers(event.profiles)

    @Subscribe
    fun onUsersFailed(event: SearchUsersFailedEvent) = showError(event.exception)

    @Subscribe
    fun onUserSelection(event: UserSelectionEvent) {
        if (event.selected) view.addSelectedUser(invitationType, event.user)
        else view.removeUser(invitationType, event.user)
    }

    /** A raft being created first asks the user to accept the terms. */
    @Subscribe
    fun onNextClicked(event: InviteNextClicked) {
        // The selection is stored on the model in every mode. For creation nothing else is sent
        // before createRaft, which takes no argument.
        model.invitedUsers = event.selectedUsers
        when (invitationType) {
            RAFT_CREATION -> view.showTermsConfirmation()
            RAFT_INVITE -> {
                showWaitOverlay()
                model.inviteToRaft(event.selectedUsers)
            }
            else -> {
                showWaitOverlay()
                // The else branch covers channel invites.
                model.invite(event.selectedUsers)
            }
        }
    }

    @Subscribe
    fun onCreateRaft(event: CreateRaftEvent) {
        showWaitOverlay()
        model.createRaft()
    }

    @Subscribe
    fun onInvited(event: InviteUserSuccessEvent) {
        closeWaitOverlay()
        view.resetSelection()
        // Copied to a local so the null check smart casts; room is a mutable property.
        val room = room
        // The channel callback runs only when the event names a room and a room was set. Otherwise
        // the raft callback gets the event's raft pk, which may be null.
        if (event.roomId != null && room != null) callbackChannelInvited(room, event.invitedUsers, model.isInvite)
        else callbackRaftInvited(event.raftPk, event.invitedUsers, model.isInvite)
    }

    @Subscribe
    fun onInviteFailed(event: InviteUserFailedEvent) = showError(event.exception)

    @Subscribe
    fun onRaftCreated(event: CreateRaftSuccessEvent) {
        closeWaitOverlay()
        // The new raft is handed to the caller; unlike after an invite, the selection is not
        // reset.
        callbackRaftCreated(event.raft)
    }

    @Subscribe
    fun onCreateRaftFailed(event: CreateRaftFailedEvent) = showError(event.exception)

    /**
     * A disabled creation shows a fixed message through the same error path.
     */
    @Subscribe
    fun onCreateRaftDisabled(event: CreateRaftDisabledEvent) =
        showError(view.activity.getString(R.string.create_raft_disabled))

    private fun showError(message: String?) {
        closeWaitOverlay()
        // A null or empty message falls back to the generic text, and the overlay is closed first
        // in every case.
        ViewUtils.showErrorDialog(view.activity,
            if (message.isNullOrEmpty()) view.activity.getString(R.string.oops_default_message) else message)
    }

    companion object {
        /**
         * Mode keys compared in loadPage and onNextClicked and passed to the view's handleNext,
         * addSelectedUser and removeUser.
         */
        private const val RAFT_INVITE = "raft_invite"
        private const val ROOM_INVITE = "room_invite"
        private const val RAFT_CREATION = "raft_creation"
    }
}
