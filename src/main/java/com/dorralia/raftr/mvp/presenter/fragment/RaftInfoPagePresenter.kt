/*
 * Runs a raft's info page. initialize stores the given raft in the model, wires the invite, share,
 * mute and leave controls, shows the raft at once and fetches a fresh copy. The fresh copy is
 * shown when FetchRaftSuccessEvent arrives. A leave shows a wait overlay that
 * LeaveRaftSuccessEvent or LeaveRaftFailedEvent closes; on success the page closes with a back
 * press. Fetch, leave and share failures all show the same default error dialog.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.raftfp.FetchRaftFailedEvent
import com.dorralia.raftr.events.raftfp.FetchRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftFailedEvent
import com.dorralia.raftr.events.raftinfo.LeaveRaftSuccessEvent
import com.dorralia.raftr.events.raftinfo.ShareUrlFailedEvent
import com.dorralia.raftr.mvp.model.fragment.RaftInfoPageModel
import com.dorralia.raftr.mvp.view.fragment.RaftInfoPageView
import com.dorralia.raftr.storage.RaftrData
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/**
 * A raft's info page: shows the raft and runs invite, share, mute and leave. Leaving first asks
 * the host for the channels the user leads ([getLeaderRooms]); the host then confirms and calls
 * [leaveRaft].
 */
class RaftInfoPagePresenter(
    private val model: RaftInfoPageModel,
    private val view: RaftInfoPageView,
    activityPresenter: BasePresenter?,
    private val getLeaderRooms: () -> Unit,
    val trackRaftInvited: (Raft, Profile) -> Unit,
    private val trackRaftMuteUpdate: (Raft, String) -> Unit,
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Share does nothing until this is set.
     */
    private var sharedPreferences: RaftrData? = null

    fun setSharedPreferences(sharedPreferences: RaftrData) {
        this.sharedPreferences = sharedPreferences
    }

    fun initialize(raft: Raft) {
        model.raft = raft
        // getLeaderRooms is passed straight to the view as the leave control's listener.
        view.initListeners(::invitePeople, ::shareRaft, ::toggleMute, getLeaderRooms)
        view.showRaft(raft)
        model.fetchRaft()
    }

    private fun invitePeople() {
        val raft = model.raft
        // The invite event carries the raft's pk and name, the own profile's active community pk
        // (null if there is none) and the raft itself.
        bus.post(StartInvitePeopleEvent(true, raft.pk, raft.name, model.ownProfile.activeCommunity?.pk, null, raft))
    }

    private fun shareRaft() {
        sharedPreferences?.let { model.getShareRaftUrl(it) }
    }

    /** Mutes the raft's notifications with no end date, or unmutes them. */
    private fun toggleMute() {
        val raft = model.raft
        // A null mutedUntil counts as not muted. The tracked label follows the branch taken and is
        // sent before the model's answer is known.
        if (raft.mutedUntil == null) {
            model.muteRaft("")
            trackRaftMuteUpdate(raft, "MUTED")
        } else {
            model.unMuteRaft()
            trackRaftMuteUpdate(raft, "UNMUTED")
        }
    }

    fun leaveRaft() {
        showWaitOverlay()
        model.leaveRaft()
    }

    @Subscribe
    fun onRaftFetched(event: FetchRaftSuccessEvent) {
        // Redraws from model.raft. The event's own contents are not read here.
        view.showRaft(model.raft)
    }

    @Subscribe
    fun onRaftFetchFailed(event: FetchRaftFailedEvent) {
        showError()
    }

    @Subscribe
    fun onLeaveRaftSuccess(event: LeaveRaftSuccessEvent) {
        closeWaitOverlay()
        // On success the page closes through the activity's back press.
        view.activity.onBackPressed()
    }

    @Subscribe
    fun onLeaveRaftFailed(event: LeaveRaftFailedEvent) {
        closeWaitOverlay()
        showError()
    }

    @Subscribe
    fun onShareUrlFailed(event: ShareUrlFailedEvent) = showError()

    private fun showError() {
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
