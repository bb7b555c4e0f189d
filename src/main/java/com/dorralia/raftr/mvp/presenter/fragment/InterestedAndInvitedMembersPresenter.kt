/*
 * Lists the members interested in a post's event and those invited to it. initialize stores the
 * post id and wires the invite button. Each RefreshListEvent raises the wait overlay and asks the
 * model for the members again. The answer, MembersReceived or MembersFailed, closes the overlay.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.interested.RefreshListEvent
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.mvp.model.fragment.InterestedAndInvitedMembersModel
import com.dorralia.raftr.mvp.view.fragment.InterestedAndInvitedMembersView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/** Who is interested in an event and who was invited; people can be invited to its room. */
class InterestedAndInvitedMembersPresenter(
    private val model: InterestedAndInvitedMembersModel,
    private val view: InterestedAndInvitedMembersView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    fun initialize(postId: String?, title: String?, description: String?, roomId: String?) {
        model.postId = postId
        // The third argument is true only for a non-empty room id.
        view.initView(title, description, !roomId.isNullOrEmpty())
        // The lambda captures roomId and title from this call, so calling initialize again
        // replaces it.
        view.onInviteClicked = { bus.post(StartInvitePeopleEvent(null, roomId, title, true, null)) }
    }

    /** The screen posts this each time it resumes, the first time included. */
    @Subscribe
    fun onRefreshList(event: RefreshListEvent) {
        showWaitOverlay()
        // getMembers is called after model.postId has been set by initialize, so initialize must
        // come before the first refresh.
        model.getMembers()
    }

    @Subscribe
    fun onMembersReceived(event: InterestedAndInvitedMembersModel.MembersReceived) {
        closeWaitOverlay()
        view.showMembers(event.interested, event.invited)
    }

    @Subscribe
    fun onMembersFailed(event: InterestedAndInvitedMembersModel.MembersFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
