/*
 * Presenter for a member list that serves either a raft or a chat room, chosen by which of the two
 * is non-null at initialize. Initialize stores raft, room and the online flag on the model, and
 * the handlers below read them later. Fetches are started on the model, and the results come back
 * as Otto events that fill the view and clear the loading indicators. Refresh, search and sort
 * reset the model's pagination before loading, while load-more keeps it, so new pages are appended
 * to the list. Invite clicks become a StartInvitePeopleEvent, or an alert for a frozen raft.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils

import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.events.RaftAdminMembersFailedEvent
import com.dorralia.raftr.events.RaftAdminMembersSuccessEvent
import com.dorralia.raftr.events.RaftMembersFailedEvent
import com.dorralia.raftr.events.RaftMembersSuccessEvent
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.members.LoadMoreMembersEvent
import com.dorralia.raftr.events.members.OpenSortDialogEvent
import com.dorralia.raftr.events.members.RefreshMembersEvent
import com.dorralia.raftr.events.members.SearchRaftMembersEvent
import com.dorralia.raftr.events.members.SortMembersEvent
import com.dorralia.raftr.events.raftinfo.InvitePeopleClickEvent
import com.dorralia.raftr.mvp.model.fragment.RaftMembersModel
import com.dorralia.raftr.mvp.view.fragment.RaftMembersView
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.StatusChoices
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.SortOrderSheetFragment

class RaftMembersPresenter internal constructor(private val model: RaftMembersModel,
                                                private val view: RaftMembersView,
                                                activityPresenter: BasePresenter?) :
    BaseFragmentPresenter(model, view, activityPresenter) {
    /**
     * Raft wins over room; if both are null the wait overlay is shown and no fetch starts, so
     * nothing closes it.
     */
    fun initialize(raft: Raft?, room: Room?, isForOnline: Boolean, hideNavBar: Boolean) {
        model.raft = raft
        model.room = room
        model.isForOnline = isForOnline
        showWaitOverlay()
        if (raft != null) {
            view.initView(raft, isForOnline, hideNavBar)
            getRaftMembersAndAdmins()
        } else if (room != null) {
            view.initView(room)
            getChannelMembersAndAdmins()
        }
    }

    private fun getChannelMembersAndAdmins() {
        model.getChannelAdmins()
        model.getChannelMembers()
    }

    /**
     * For the online view, only the online-member call is made, so no admin list is requested.
     */
    private fun getRaftMembersAndAdmins() {
        if (!model.isForOnline) {
            model.getRaftAdmins()
            model.getRaftMembers()
        } else {
            model.getRaftOnlineMembers()
        }
    }

    /**
     * The wait overlay and the refreshing indicator are cleared here. The failure handlers below
     * also clear the refreshing indicator.
     */
    @Subscribe
    fun onFetchMembersSuccess(event: RaftMembersSuccessEvent) {
        clearLoadingIndicator()
        view.setMembers(event.members)
    }

    /**
     * Member and admin loads fail separately, so one failed load shows its own error dialog even
     * if the other load succeeded.
     */
    @Subscribe
    fun onFetchMembersFailed(event: RaftMembersFailedEvent?) {
        clearLoadingIndicator()
        ViewUtils.showErrorDialog(view.activity as Context?, view.activity!!
            .getString(R.string.oops_default_message))
    }

    @Subscribe
    fun onFetchAdmins(event: RaftAdminMembersSuccessEvent) {
        clearLoadingIndicator()
        view.setAdmins(event.admins)
    }

    @Subscribe
    fun onFetchAdminsFailed(event: RaftAdminMembersFailedEvent?) {
        clearLoadingIndicator()
        ViewUtils.showErrorDialog(view.activity as Context?, view.activity!!
            .getString(R.string.oops_default_message))
    }

    /**
     * Every success and failure handler calls this, so whichever response arrives first closes the
     * overlay.
     */
    private fun clearLoadingIndicator() {
        closeWaitOverlay()
        view.clearRefreshing()
    }

    @Subscribe
    fun onRefreshMembers(event: RefreshMembersEvent?) {
        // Pagination is reset so that the reload starts again from the first page and does not
        // fetch the next one.
        model.resetPagination()
        loadMembers()
    }

    /**
     * This checks raft versus room, and for a raft it also checks isForOnline.
     */
    private fun loadMembers() {
        if (model.raft != null) {
            if (model.isForOnline) model.getRaftOnlineMembers() else model.getRaftMembers()
        } else {
            model.getChannelMembers()
        }
    }

    @Subscribe
    fun onLoadMoreMembers(event: LoadMoreMembersEvent?) {
        loadMembers()
    }

    @Subscribe
    fun onSearchMembers(event: SearchRaftMembersEvent) {
        // The query is stored on the model after the reset, so every later page and refresh keeps
        // the same filter until another search replaces it.
        model.resetPagination()
        model.setQuery(event.query)
        if (!model.isForOnline) {
            loadMembers()
        } else {
            model.getRaftOnlineMembers()
        }
        // Admins are only shown for an unfiltered list; a non-empty query such as "an" hides them,
        // and an empty or null query shows them again.
        if (!TextUtils.isEmpty(event.query)) view.hideAdminsList() else view.showAdminsList()
        showWaitOverlay()
    }

    @Subscribe
    fun onOpenSortDialog(event: OpenSortDialogEvent) {
        // The sheet opens with the model's current sort order selected; the choice comes back as a
        // SortMembersEvent.
        val sheet = SortOrderSheetFragment(model.sortBy)
        sheet.show(view.activity.supportFragmentManager, sheet.tag)
    }

    @Subscribe
    fun onSortMembers(event: SortMembersEvent) {
        model.sortBy = event.sortBy
        // Clearing both pagination and adapter before the load makes the newly sorted first page
        // replace the old rows instead of being appended to them.
        model.resetPagination()
        view.clearAdapter()
        showWaitOverlay()
        loadMembers()
    }

    @Subscribe
    fun onInvitePeopleClicked(event: InvitePeopleClickEvent?) {
        // A raft takes precedence; the room path is used only when no raft is set.
        val raft = model.raft
        if (raft != null) {
            inviteToRaft(raft)
        } else {
            inviteToRoom()
        }
    }

    private fun inviteToRoom() {
        val room = model.room
        if (room != null) {
            // The fourth argument is true for a public room, or for a private room where the
            // user's rank is anything other than MEMBER; a private room with rank MEMBER gives
            // false.
            bus.post(StartInvitePeopleEvent(null, room.pk.toString(),
                ChatUtils.getChatRoomName(model.room!!), room.isPublic || !room.isPublic &&
                        room.myRank != StatusChoices.MEMBER,room))
        }
    }

    private fun inviteToRaft(raft: Raft) {
        // A frozen raft gets a dismiss-only alert naming the raft, and no invite event is posted.
        if (raft.isFrozen) {
            ViewUtils.makeAlertDialog(
                view.activity as Context,
                view.activity.getString(R.string.raft_name_frozen, raft.name),
                view.activity.getString(R.string.raft_invite_frozen),
                R.string.ok,
                { d: DialogInterface, _: Int -> d.dismiss() },
                0,
                null,
                true
            )
                .show()
        } else {
            bus.post(StartInvitePeopleEvent(isInvite, raft.pk, raft.name,
                model.ownProfile.activeCommunity.pk,null,raft))
        }
    }

    /**
     * True for a raft whose membership is OPEN or whose user is an admin; without a raft it is
     * true when the room is admin-held or has privacyLevel 1, and room is force-unwrapped there.
     */
    private val isInvite: Boolean
        private get() = if (model.raft != null) {
            if (model.raft!!.membership === Raft.MembershipType.OPEN || model.raft!!.userIsAdmin()) {
                true
            } else false
        } else {
            if (model.room!!.isAdmin || model.room!!.privacyLevel == 1) {
                true
            } else false
        }
}
