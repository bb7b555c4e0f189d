/*
 * Builds navigation events from extra pairs, the profile and the navigation category. Most
 * factories return the Track for the caller to send, but onPageViewed sends its event itself.
 */
package com.dorralia.raftr.analytics.navigation

import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Profile

/** Navigation events. */
class TrackNavigation(event: String) : Track(event) {
    companion object {
        private fun build(event: String, profile: Profile?, vararg properties: Pair<String, Any?>) =
            TrackNavigation(event).apply {
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                TrackCategory.addNavigationCategory(this)
            }

        /** Records that the page [pageName] was shown. */
        @JvmStatic
        fun onPageViewed(pageName: String?, profile: Profile?) {
            // Made without a context, so only the log record runs. A null pageName is sent as the
            // empty string.
            Analytics.with(null).track(build("Page Viewed", profile, "pageName" to (pageName ?: "")))
        }

        /**
         * The community name is read from the profile itself and is null when either the profile
         * or its active community is missing.
         */
        @JvmStatic fun anActivityCommunityChanged(profile: Profile?) = build("Active Community Changed", profile, "communityName" to profile?.activeCommunity?.name)
        @JvmStatic fun onSupportCenterAction(profile: Profile?) = build("Support Center Action", profile)
    }
}
