/*
 * Hands a ToggleYoursPostsFeedHotEvent to the current fragment's onToggleFeedHotEvent, but only
 * when that fragment is a PostsFragment; otherwise nothing happens.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.posts.ToggleYoursPostsFeedHotEvent
import com.dorralia.raftr.fragments.PostsFragment

internal class ToggleHotFilterAction(
    private val event: ToggleYoursPostsFeedHotEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        if (currentFragment is PostsFragment) {
            currentFragment.onToggleFeedHotEvent(event)
        }
    }
}
