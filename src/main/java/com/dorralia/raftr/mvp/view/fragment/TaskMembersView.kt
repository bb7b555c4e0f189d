/*
 * Builds the task members screen in code inside a LinearLayout root. The layout is a row of two
 * tabs, a hidden invite button, and two member lists that each have their own binding and
 * TaskMembersListView. Only one list is visible at a time: selectTab swaps visibility and tab
 * colours, and the screen starts on the not-completed tab. showMembers sends each page to the list
 * matching its completed flag and clears that list first when the page is the first.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentTaskMembersListBinding

/**
 * Two tabs over a task's members: who has not completed it yet and who has, each a
 * [TaskMembersListView]; an invite button when the task belongs to a raft.
 */
class TaskMembersView(fragment: BaseFragment, rootView: View) : BaseFragmentView(fragment, rootView) {

    private val incompleteTab = TextView(activity).apply { setText(R.string.task_not_completed) }
    private val completedTab = TextView(activity).apply { setText(R.string.task_completed) }
    /**
     * Hidden until initView(true) says the task can take invites.
     */
    private val inviteButton = Button(activity).apply {
        setText(R.string.invite_people)
        visibility = View.GONE
    }
    private val incompleteBinding = FragmentTaskMembersListBinding.inflate(LayoutInflater.from(activity))
    private val completedBinding = FragmentTaskMembersListBinding.inflate(LayoutInflater.from(activity))
    /**
     * Each list gets its own inflated binding. The flag passed is false for the not-completed list
     * and true for the completed one.
     */
    private val incompleteList = TaskMembersListView(fragment, incompleteBinding).apply { initView(false) }
    private val completedList = TaskMembersListView(fragment, completedBinding).apply { initView(true) }
    /**
     * Set by the owner; while null, tapping invite does nothing.
     */
    var onInviteClicked: (() -> Unit)? = null

    init {
        // A zero width with weight 1 for each tab splits the row evenly. The second tab gets a
        // copy, so no LayoutParams object is shared between views.
        val weight = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        (rootView as LinearLayout).apply {
            addView(LinearLayout(activity).apply {
                addView(incompleteTab, weight)
                addView(completedTab, LinearLayout.LayoutParams(weight))
            })
            addView(inviteButton)
            // Zero height with weight 1 lets the visible list fill the space left, while the GONE
            // list takes none.
            val fill = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(incompleteBinding.root, fill)
            addView(completedBinding.root, LinearLayout.LayoutParams(fill))
        }
        incompleteTab.setOnClickListener { selectTab(false) }
        completedTab.setOnClickListener { selectTab(true) }
        inviteButton.setOnClickListener { onInviteClicked?.invoke() }
        selectTab(false)
    }

    fun initView(canInvite: Boolean) {
        inviteButton.visibility = if (canInvite) View.VISIBLE else View.GONE
    }

    private fun selectTab(completed: Boolean) {
        completedBinding.root.visibility = if (completed) View.VISIBLE else View.GONE
        incompleteBinding.root.visibility = if (completed) View.GONE else View.VISIBLE
        val active = ContextCompat.getColor(activity, R.color.black)
        val inactive = ContextCompat.getColor(activity, R.color.grey)
        completedTab.setTextColor(if (completed) active else inactive)
        incompleteTab.setTextColor(if (completed) inactive else active)
    }

    /**
     * With firstPage true, the list is cleared before the members are shown, so a reload replaces
     * rather than appends.
     */
    fun showMembers(completed: Boolean, members: List<Profile>, count: Int, firstPage: Boolean, profile: Profile?) {
        val list = if (completed) completedList else incompleteList
        if (firstPage) list.clearAdapter()
        list.showMembers(members, count, profile)
    }
}
