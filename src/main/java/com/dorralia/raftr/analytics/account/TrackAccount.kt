/*
 * Builds account events, each one a TrackAccount filled by a single private build step. build
 * writes the caller's extra key pairs first, then the profile keys through TrackProfile, and last
 * the account category through TrackCategory, so on a shared key the later helper's value is kept.
 * The not-verified factory has no profile and records only the community name. The log out factory
 * reads the profile from RaftrData, and a null raftrData gives a null profile.
 */
package com.dorralia.raftr.analytics.account

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.storage.RaftrData

/** Account events: sign up, log out and password reset. */
class TrackAccount(event: String) : Track(event) {
    companion object {
        private fun build(event: String, profile: Profile?, vararg properties: Pair<String, Any?>) =
            TrackAccount(event).apply {
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                TrackCategory.addAccountCategory(this)
            }

        @JvmStatic fun onAccountCreatedNotVerified(community: Community?) = build("Account Created Not Verified", null, "communityName" to community?.name)
        @JvmStatic fun onAccountCreatedVerified(profile: Profile?) = build("Account Created Verified", profile)
        @JvmStatic fun onLoggedOut(raftrData: RaftrData?) = build("Logged Out", raftrData?.ownProfile)
        @JvmStatic fun onPasswordResetAction(profile: Profile?, action: String, source: String) = build("Password Reset Action", profile, "action" to action, "source" to source)
    }
}
