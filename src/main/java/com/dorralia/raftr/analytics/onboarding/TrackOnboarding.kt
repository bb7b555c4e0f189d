/*
 * Builds analytics events for onboarding. Both factories pass their name and pairs to a private
 * builder, which adds the pairs, then the profile's info, then the account category, and returns
 * the event unsent.
 */
package com.dorralia.raftr.analytics.onboarding

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Profile

/** Onboarding steps taken or skipped. */
class TrackOnboarding(event: String) : Track(event) {
    companion object {
        private fun build(event: String, profile: Profile?, vararg properties: Pair<String, Any?>) =
            TrackOnboarding(event).apply {
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                TrackCategory.addAccountCategory(this)
            }

        @JvmStatic @JvmOverloads fun onOnboardingAction(profile: Profile?, onboardingAction: String, profileEdit: String? = null) = build("Onboarding Action", profile, "onboardingAction" to onboardingAction, "profileEdit" to profileEdit)
        @JvmStatic fun onOnboardingSkipped(profile: Profile?, onboardingType: String) = build("Onboarding Skipped", profile, "onboardingType" to onboardingType)
    }
}
