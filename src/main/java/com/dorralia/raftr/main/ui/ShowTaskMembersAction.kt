/*
 * Wraps a task-members click and, on invoke, opens the task members screen for the clicked item's
 * key within the event's raft.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.post.TaskMembersClickEvent
import com.dorralia.raftr.listItem.ListItemFragment

/** Navigates to the task-members destination for the clicked list item. */
internal class ShowTaskMembersAction(private val event: TaskMembersClickEvent) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        // Only a list item screen can navigate; otherwise nothing happens.
        if (currentFragment is ListItemFragment) {
            currentFragment.navigateToTaskMembersFragmentKt(event.itemPk, event.raft)
        }
    }
}
