/*
 * Presents the member list of a channel or of a raft, driven by events on the Otto bus. The model
 * does the calls and answers with success or failure events; the handlers here draw the results or
 * append a further page, depending on model.isLoadingMore. A channel or a raft must be set through
 * one of the initialize methods first, because every handler branches on model.room. Admin actions
 * record an analytics action, show the wait overlay and call the model. Success of any change
 * reloads the list from page 1.
 */
package com.dorralia.raftr.channelMember

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.channelMember.memberOptionsBottomSheet.MemberOptionsBottomSheetFragment
import com.dorralia.raftr.events.DemoteMemberClicked
import com.dorralia.raftr.events.GetAllMembersFailedEvent
import com.dorralia.raftr.events.GetAllMembersSuccessEvent
import com.dorralia.raftr.events.HandleMemberFailedEvent
import com.dorralia.raftr.events.HandleMemberSuccessEvent
import com.dorralia.raftr.events.LoadMoreAllMembers
import com.dorralia.raftr.events.MemberOptionsClicked
import com.dorralia.raftr.events.PromoteMemberClicked
import com.dorralia.raftr.events.RaftAdminMembersSuccessEvent
import com.dorralia.raftr.events.RaftMembersSuccessEvent
import com.dorralia.raftr.events.RemoveMemberClicked
import com.dorralia.raftr.events.SearchAllMembers
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.members.OpenSortDialogEvent
import com.dorralia.raftr.events.raftmembers.RestrictChangeSuccessEvent
import com.dorralia.raftr.events.members.SortMembersEvent
import com.dorralia.raftr.events.raftinfo.InvitePeopleClickEvent
import com.dorralia.raftr.events.raftmembers.BanMemberEvent
import com.dorralia.raftr.events.raftmembers.DemoteMemberEvent
import com.dorralia.raftr.events.raftmembers.PromoteMemberEvent
import com.dorralia.raftr.events.raftmembers.RemoveMemberEvent
import com.dorralia.raftr.events.raftmembers.RestrictMemberEvent
import com.dorralia.raftr.events.raftmembers.UnRestrictMemberEvent
import com.dorralia.raftr.mvp.view.fragment.ChannelMemberListView
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.SortOrderSheetFragment
import com.squareup.otto.Subscribe

/**
 * The members of a channel (admins apart) or of a raft, with search, sort, paging and the admin
 * actions of the member options sheet.
 */
class ChannelMemberListPresenter(
    private val model: ChannelMemberListModel,
    private val view: ChannelMemberListView,
    activityPresenter: BasePresenter?,
    private val trackRaftInvited: (Raft) -> Unit,
    private val trackAdminSafetyMemberAction: (Raft?, Room?, String) -> Unit
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Null in raft mode.
     */
    val room: Room?
        get() = model.room

    fun hasChanged() = model.itHasChanged()

    /**
     * Sets room before reload, because load branches on model.room.
     */
    fun initialize(room: Room, isAdmin: Boolean) {
        model.room = room
        model.isAdmin = isAdmin
        view.init(room)
        reload()
    }

    /**
     * Raft mode: model.room stays unset, so load fetches raft members.
     */
    fun initialize(raft: Raft) {
        model.raft = raft
        model.isAdmin = raft.userIsAdmin()
        view.init(raft)
        reload()
    }

    /**
     * Resets the page and both adapters before loading, so the next success event replaces the
     * list instead of appending.
     */
    private fun reload() {
        model.resetPage()
        view.resetAdapters()
        showWaitOverlay()
        load()
    }

    /**
     * In raft mode both calls run. getMembers answers with GetAllMembersSuccessEvent and
     * getRaftMembers with RaftMembersSuccessEvent, so the two may arrive in either order.
     */
    private fun load() {
        if (model.room != null) model.getMembers()
        else {
            model.getMembers()
            model.getRaftMembers()
        }
    }

    /**
     * On a further page only members are appended; admins are drawn only on a first page.
     */
    @Subscribe
    fun onMembers(event: GetAllMembersSuccessEvent) {
        closeWaitOverlay()
        if (model.isLoadingMore) view.addMembers(event.members)
        else {
            view.showAdmins(event.admins, model.isAdmin, model.raft, model.restrictedMembers)
            view.showMembers(event.members, model.isAdmin, model.raft, model.restrictedMembers)
        }
    }

    @Subscribe
    fun onRaftAdmins(event: RaftAdminMembersSuccessEvent) {
        // Null admins draw an empty section. This handler does not close the overlay.
        view.showAdmins(event.admins ?: emptyList(), model.isAdmin, model.raft, model.restrictedMembers)
    }

    @Subscribe
    fun onRaftMembers(event: RaftMembersSuccessEvent) {
        closeWaitOverlay()
        // Same append-or-replace rule as onMembers.
        if (model.isLoadingMore) view.addMembers(event.members)
        else view.showMembers(event.members, model.isAdmin, model.raft, model.restrictedMembers)
    }

    @Subscribe
    fun onMembersFailed(event: GetAllMembersFailedEvent) = showError()

    @Subscribe
    fun onHandleMemberFailed(event: HandleMemberFailedEvent) = showError()

    /**
     * Both failure events share one generic error dialog.
     */
    private fun showError() {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }

    @Subscribe
    fun onLoadMore(event: LoadMoreAllMembers) {
        model.addPage()
        if (model.room != null) model.getMembers() else model.getRaftMembers()
    }

    @Subscribe
    fun onSearch(event: SearchAllMembers) {
        model.setQuery(event.query)
        model.resetPage()
        view.clearAdapter()
        showWaitOverlay()
        load()
    }

    @Subscribe
    fun onOpenSortDialog(event: OpenSortDialogEvent) {
        // Opens with the current sort so the sheet can show it selected.
        val sheet = SortOrderSheetFragment(model.sortBy)
        sheet.show(view.activity.supportFragmentManager, sheet.tag)
    }

    @Subscribe
    fun onSortMembers(event: SortMembersEvent) {
        model.sortBy = event.sortBy
        model.resetPage()
        view.clearAdapter()
        showWaitOverlay()
        load()
    }

    @Subscribe
    fun onInvitePeople(event: InvitePeopleClickEvent) {
        val raft = model.raft
        val room = model.room
        // A room wins over a raft. The flag is true when the channel is public or the user's rank
        // is not MEMBER.
        if (room != null) {
            bus.post(StartInvitePeopleEvent(null, room.pk.toString(), ChatUtils.getChatRoomName(room),
                room.isPublic || room.myRank != StatusChoices.MEMBER, room))
        } else if (raft != null) {
            // Tracking runs only for raft invites.
            trackRaftInvited(raft)
            bus.post(StartInvitePeopleEvent(true, raft.pk, raft.name, model.ownProfile.activeCommunity.pk, null, raft))
        }
    }

    @Subscribe
    fun onMemberOptions(event: MemberOptionsClicked) {
        // Passes the admin count and whether this is raft mode.
        val sheet = MemberOptionsBottomSheetFragment(event.member, event.isRestricted, model.raft, model.adminCount, model.raft != null)
        sheet.show(view.activity.supportFragmentManager, sheet.tag)
    }

    @Subscribe
    fun onPromoteInChannel(event: PromoteMemberClicked) = onChannel("PROMOTE") { model.promote(it, event.memberId) }

    @Subscribe
    fun onDemoteInChannel(event: DemoteMemberClicked) = onChannel("DEMOTE") { model.demote(it, event.memberId) }

    @Subscribe
    fun onRemoveFromChannel(event: RemoveMemberClicked) = onChannel("REMOVE") { model.remove(it, event.memberId) }

    /**
     * Without a room nothing is tracked or called, and the overlay is not shown.
     */
    private fun onChannel(action: String, call: (String) -> Unit) {
        val room = model.room ?: return
        trackAdminSafetyMemberAction(model.raft, room, action)
        showWaitOverlay()
        call(room.pk.toString())
    }

    @Subscribe
    fun onPromoteInRaft(event: PromoteMemberEvent) = onRaft("PROMOTE") { model.promoteRaftMember(event.memberPk, event.targetStatus) }

    @Subscribe
    fun onDemoteInRaft(event: DemoteMemberEvent) = onRaft("DEMOTE") { model.demoteRaftMember(event.memberPk, event.targetStatus) }

    @Subscribe
    fun onRemoveFromRaft(event: RemoveMemberEvent) = onRaft("REMOVE") { model.removeRaftMember(event.memberPk) }

    /**
     * Runs whether or not a raft is set.
     */
    private fun onRaft(action: String, call: () -> Unit) {
        trackAdminSafetyMemberAction(model.raft, model.room, action)
        showWaitOverlay()
        call()
    }

    @Subscribe
    fun onBan(event: BanMemberEvent) {
        trackAdminSafetyMemberAction(model.raft, model.room, "BAN")
        showWaitOverlay()
        // Chooses the target by model.room.
        if (model.room != null) model.banFromChannel(event.memberPk) else model.banFromRaft(event.memberPk)
    }

    @Subscribe
    fun onRestrict(event: RestrictMemberEvent) {
        trackAdminSafetyMemberAction(model.raft, model.room, "RESTRICT")
        showWaitOverlay()
        // Chooses the target by the event's isRaft flag, not by model.room.
        if (event.isRaft) model.restrictFromRaft(event.memberPk) else model.restrictFromChannel(event.memberPk)
    }

    @Subscribe
    fun onUnRestrict(event: UnRestrictMemberEvent) {
        trackAdminSafetyMemberAction(model.raft, model.room, "UNRESTRICT")
        showWaitOverlay()
        // Same choice as onRestrict, by event.isRaft.
        if (event.isRaft) model.unRestrictFromRaft(event.memberPk) else model.unRestrictFromChannel(event.memberPk)
    }

    /** After any change the list is loaded again, and a channel is fetched again too. */
    @Subscribe
    fun onMemberChanged(event: HandleMemberSuccessEvent) = refreshAfterChange()

    /**
     * A restriction change refreshes the same way as a member change.
     */
    @Subscribe
    fun onRestrictChanged(event: RestrictChangeSuccessEvent) = refreshAfterChange()

    private fun refreshAfterChange() {
        // Re-fetches the channel before reloading the list.
        model.room?.let { model.getChatRoom(it.pk.toString()) }
        reload()
    }
}
