/*
 * Opens the profile delivered by a push from whichever of four fragments is current, and does
 * nothing for others. Posts, events and home navigate with the full profile plus the key of the
 * active community read from the activity's shared preferences, though posts names that argument
 * communityId. The my-profile screen instead receives a ProfileClicked event built from the
 * profile's key, name and image URL.
 */
package com.dorralia.raftr.main.ui

import androidx.fragment.app.Fragment
import com.dorralia.raftr.events.GetProfileFromPushSuccessEvent
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.fragments.EventsFragment
import com.dorralia.raftr.fragments.MyProfileFragment
import com.dorralia.raftr.fragments.PostsFragment
import com.dorralia.raftr.home.ui.HomeFragment

private class OpenProfileFromPushAction(
    private val event: GetProfileFromPushSuccessEvent,
    private val activity: MainActivity
) : (Fragment) -> Unit {
    override fun invoke(currentFragment: Fragment) {
        when (currentFragment) {
            is PostsFragment -> currentFragment.navigateToProfileFragment(
                profile = event.profile,
                communityId = activity.sharedPreferences.ownProfile.activeCommunity.pk
            )
            is EventsFragment -> currentFragment.navigateToProfileFragment(
                profile = event.profile,
                activityCommunityPk = activity.sharedPreferences.ownProfile.activeCommunity.pk
            )
            is HomeFragment -> currentFragment.navigateToProfileFragment(
                profile = event.profile,
                activityCommunityPk = activity.sharedPreferences.ownProfile.activeCommunity.pk
            )
            is MyProfileFragment -> currentFragment.navigateToProfileFragment(
                event = ProfileClicked(
                    profilePk = event.profile.pk,
                    profileName = event.profile.name,
                    profileURL = event.profile.profileImage.url
                )
            )
        }
    }
}
