/*
 * Drives a screen with two member lists for one list item: members who completed it and members
 * who have not. initialize stores the item key and raft on the model, wires the invite action and
 * starts one first request for each list under a wait overlay. Paging and search events from the
 * view become model calls tagged with a completed flag. The model's MembersReceived or
 * MembersFailed events come back here to fill the view or to show an error.
 */
package com.dorralia.raftr.mvp.presenter.fragment

import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.BasePresenter
import com.dorralia.raftr.events.home.StartInvitePeopleEvent
import com.dorralia.raftr.events.taskmembers.LoadMoreCompletedTaskMembersEvent
import com.dorralia.raftr.events.taskmembers.LoadMoreIncompleteTaskMembersEvent
import com.dorralia.raftr.events.taskmembers.SearchCompletedTaskMembersEvent
import com.dorralia.raftr.events.taskmembers.SearchIncompleteTaskMembersEvent
import com.dorralia.raftr.mvp.model.fragment.TaskMembersModel
import com.dorralia.raftr.mvp.view.fragment.TaskMembersView
import com.dorralia.raftr.utils.ViewUtils
import com.squareup.otto.Subscribe

/** Who completed a task of a list (item [itemPk]) and who has not yet. */
class TaskMembersPresenter(
    private val model: TaskMembersModel,
    private val view: TaskMembersView,
    activityPresenter: BasePresenter?
) : BaseFragmentPresenter(model, view, activityPresenter) {

    /**
     * Must run before any paging or search event, since in this class it is the only place that
     * puts itemPk and raft on the model.
     */
    fun initialize(itemPk: String?, raft: Raft?) {
        model.itemPk = itemPk
        model.raft = raft
        view.initView(raft != null)
        // With no raft the tap does nothing; the community key is null when the own profile or its
        // active community is missing.
        view.onInviteClicked = {
            raft?.let {
                bus.post(StartInvitePeopleEvent(true, it.pk, it.name, model.ownProfile?.activeCommunity?.pk, null, it))
            }
        }
        // The incomplete list is requested first, then the completed one, and both answers close
        // the same overlay.
        showWaitOverlay()
        model.getMembers(false)
        model.getMembers(true)
    }

    @Subscribe
    fun onLoadMoreCompleted(event: LoadMoreCompletedTaskMembersEvent) = model.getMembers(true)

    @Subscribe
    fun onLoadMoreIncomplete(event: LoadMoreIncompleteTaskMembersEvent) = model.getMembers(false)

    @Subscribe
    fun onSearchCompleted(event: SearchCompletedTaskMembersEvent) = model.search(true, event.query)

    @Subscribe
    fun onSearchIncomplete(event: SearchIncompleteTaskMembersEvent) = model.search(false, event.query)

    /**
     * event.completed picks which of the two lists the view fills.
     */
    @Subscribe
    fun onMembersReceived(event: TaskMembersModel.MembersReceived) {
        closeWaitOverlay()
        view.showMembers(event.completed, event.members, event.count, event.firstPage, model.ownProfile)
    }

    @Subscribe
    fun onMembersFailed(event: TaskMembersModel.MembersFailed) {
        closeWaitOverlay()
        ViewUtils.showErrorDialog(view.activity, view.activity.getString(R.string.oops_default_message))
    }
}
