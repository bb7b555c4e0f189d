/*
 * Shows the members of one task, and each instance serves either the completed or the incomplete
 * members according to the flag set by initView. Search and endless scroll post the
 * completed-specific or incomplete-specific event on the bus, so initView must run before the user
 * searches or scrolls, or the incomplete events go out by default. showMembers treats the first
 * result as the full list and later results as pages to append, and clearAdapter makes the next
 * result count as first again.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.View
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.TaskMembersAdapter
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentTaskMembersListBinding
import com.dorralia.raftr.events.taskmembers.LoadMoreCompletedTaskMembersEvent
import com.dorralia.raftr.events.taskmembers.LoadMoreIncompleteTaskMembersEvent
import com.dorralia.raftr.events.taskmembers.SearchCompletedTaskMembersEvent
import com.dorralia.raftr.events.taskmembers.SearchIncompleteTaskMembersEvent
import com.dorralia.raftr.views.EndlessNestedScrollViewScrollListener

class TaskMembersListView(fragment: BaseFragment?, private val binding: FragmentTaskMembersListBinding) : BaseFragmentView(fragment!!, binding.root) {
    private var membersAdapter: TaskMembersAdapter? = null
    /**
     * It stays false until initView is called, which selects the incomplete-members events.
     */
    private var isCompleted = false

    init {
        this.binding.search.setSearchCallback { query -> searchMembers(query) }
        this.binding.scrollView.setOnScrollChangeListener(object : EndlessNestedScrollViewScrollListener() {
            override fun onLoadMore() {
                if (isCompleted) {
                    bus.post(LoadMoreCompletedTaskMembersEvent())
                } else {
                    bus.post(LoadMoreIncompleteTaskMembersEvent())
                }
            }
        })
    }

    fun initView(isCompleted: Boolean) {
        this.isCompleted = isCompleted
    }

    /**
     * Example: with no adapter, a count of 0 hides the list and shows the alert, with the hurray
     * header for incomplete members or not_completed_task for completed ones. A count of 3 shows
     * the list with a plural count text.
     */
    fun showMembers(members: List<Profile>?, count: Int, profile: Profile?) {
        if (membersAdapter == null) {
            // Emptiness is judged by count, not by the size of members.
            if (count == 0) {
                binding.scrollView.visibility = View.GONE
                binding.alertContainer.visibility = View.VISIBLE
                binding.alertHeader.text = activity.resources.getString(if (isCompleted) R.string.not_completed_task else R.string.hurray)
                binding.alertDescription.text = activity.resources.getString(if (isCompleted) R.string.completed_task_explanation else R.string.everyone_completed_task)
            } else {
                binding.scrollView.visibility = View.VISIBLE
                binding.alertContainer.visibility = View.GONE
                membersAdapter = TaskMembersAdapter(activity, members, profile)
                binding.membersList.adapter = membersAdapter
                binding.membersCount.text = activity.resources.getQuantityString(R.plurals.members_count, count, count)
            }
        } else {
            // Appended pages update neither the count text nor the alert.
            membersAdapter!!.add(members)
        }
    }

    fun clearAdapter() {
        membersAdapter = null
    }

    private fun searchMembers(query: String) {
        if (!isCompleted) {
            bus.post(SearchIncompleteTaskMembersEvent(query))
        } else {
            bus.post(SearchCompletedTaskMembersEvent(query))
        }
    }
}
