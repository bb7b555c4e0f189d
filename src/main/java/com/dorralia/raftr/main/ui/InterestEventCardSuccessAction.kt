/*
 * Updates the interest image on whichever of four fragments is current and ignores any other
 * fragment. Only on the events list, and only when the event did not come from My Schedule, it
 * also opens a saved-interest bottom sheet one second later, shown through the activity's fragment
 * manager.
 */
package com.dorralia.raftr.main.ui

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.eventsfeed.SavedInterestBottomSheetFragment
import com.dorralia.raftr.explore.ExploreFragment
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.RaftFrontPageFragment
import com.dorralia.raftr.home.ui.HomeFragment

private class InterestEventCardSuccessAction(
    private val event: InterestEventCardSuccessEvent,
    private val activity: MainActivity
) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is EventsFragment -> {
                currentFragment.setInterestImageResource(event)
                if (!event.fromMySchedule)
                    // Posting to the main looper keeps the sheet's show call on the UI thread, and
                    // the delay is 1000 milliseconds.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The sheet's action filters the events list to My Schedule.
                        SavedInterestBottomSheetFragment {
                            currentFragment.filterMySchedule()
                        }.show(activity.supportFragmentManager, "savedInterestBottomSheetFragment")
                    }, 1000)
            }
            is HomeFragment -> currentFragment.setInterestImageResource(event)
            is ExploreFragment -> currentFragment.setInterestImageResource(event)
            is RaftFrontPageFragment -> currentFragment.setInterestImageResource(event)
        }
    }
}
