/*
 * Routes a StartRaftPostsScreenEvent to the current fragment, choosing between two navigation
 * calls by whether the event carries a sectionPk. A non-null sectionPk leads to
 * navigateToSectionRaftPostsFragment with only the pk and section name. A null sectionPk leads to
 * navigateToRaftPostsFragment with the raft, section url and name, and the event's flags.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.home.StartRaftPostsScreenEvent
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.home.ui.HomeFragment

internal class StartRaftPostsAction(
    private val event: StartRaftPostsScreenEvent
) : (Fragment) -> Unit {

    override fun invoke(currentFragment: Fragment) {
        // Example: with sectionPk set and HomeFragment current, the section call runs. The same
        // event while RaftFrontPageFragment is current does nothing, because that type is listed
        // only in the null branch.
        if (event.sectionPk != null) {
            when (currentFragment) {
                is HomeFragment -> currentFragment.navigateToSectionRaftPostsFragment(event.sectionPk, event.sectionName)
                is ExploreFragment -> currentFragment.navigateToSectionRaftPostsFragment(event.sectionPk, event.sectionName)
                is MyProfileFragment -> currentFragment.navigateToSectionRaftPostsFragment(event.sectionPk, event.sectionName)
            }
        } else {
            // Every fragment in this branch gets identical arguments, including a literal true in
            // fifth position rather than a value from the event. Fragments not listed here are
            // ignored.
            when (currentFragment) {
                is HomeFragment -> currentFragment.navigateToRaftPostsFragment(
                    event.raft, event.isShowEvents, event.sectionUrl,
                    event.sectionName, true,
                    event.isEnablePin, event.isExploreSection
                )
                is ExploreFragment -> currentFragment.navigateToRaftPostsFragment(
                    event.raft, event.isShowEvents, event.sectionUrl,
                    event.sectionName, true,
                    event.isEnablePin, event.isExploreSection
                )
                is MyProfileFragment -> currentFragment.navigateToRaftPostsFragment(
                    event.raft, event.isShowEvents, event.sectionUrl,
                    event.sectionName, true,
                    event.isEnablePin, event.isExploreSection
                )
                is RaftFrontPageFragment -> currentFragment.navigateToRaftPostsFragment(
                    event.raft, event.isShowEvents, event.sectionUrl,
                    event.sectionName, true,
                    event.isEnablePin, event.isExploreSection
                )
            }
        }
    }
}
