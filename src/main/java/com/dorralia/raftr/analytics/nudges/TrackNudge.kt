/*
 * Builds analytics events for nudges and tutorials through a private builder that adds the given
 * pairs, then the profile's info, then the content category. onNudgeViewed and onTutorialDismissed
 * return the event for the caller to track, while trackNotificationsNudgeViewed builds one and
 * tracks it itself.
 */
package com.dorralia.raftr.analytics.nudges

import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.nudge.UserNudge

/** Nudge and tutorial events. */
class TrackNudge(event: String) : Track(event) {
    companion object {
        /**
         * Matched case-insensitively inside nudge titles, and used as the title when no nudge
         * matches.
         */
        private const val NOTIFICATIONS_NUDGE = "notifications"

        private fun build(event: String, profile: Profile?, vararg properties: Pair<String, Any?>) =
            TrackNudge(event).apply {
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                TrackCategory.addContentCategory(this)
            }

        @JvmStatic fun onNudgeViewed(profile: Profile?, nudge: UserNudge?) = build("Nudge Viewed", profile, "nudgeId" to nudge?.pk, "nudgeTitle" to nudge?.title)
        @JvmStatic fun onTutorialDismissed(profile: Profile?, tutorial: String?) = build("Tutorial Dismissed", profile, "tutorial" to tutorial)

        /** Records that the notifications nudge among [nudges] was shown. */
        @JvmStatic
        fun trackNotificationsNudgeViewed(nudges: List<UserNudge>?) {
            // Takes the first nudge whose title contains the constant, ignoring case. A null title
            // compares as false, so titles "Hi" and "Turn on Notifications" pick the second.
            val nudge = nudges?.firstOrNull { it.title?.contains(NOTIFICATIONS_NUDGE, ignoreCase = true) == true }
            // Sent at once with no profile. With no match, or a null list, nudgeId is null and the
            // title falls back to the constant.
            Analytics.with(null).track(build("Nudge Viewed", null, "nudgeId" to nudge?.pk, "nudgeTitle" to (nudge?.title ?: NOTIFICATIONS_NUDGE)))
        }
    }
}
