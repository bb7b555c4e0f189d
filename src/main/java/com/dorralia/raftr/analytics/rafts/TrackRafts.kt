/*
 * Builds analytics events for raft actions. Every factory passes its name, the profile, the raft
 * and any extra pairs to a private builder. The builder adds the pairs, the profile's info, the
 * raft's info when a raft is given, and the interactions category, in that order. The events come
 * back unsent.
 */
package com.dorralia.raftr.analytics.rafts

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft

/** Raft events; each carries the user and the raft. */
class TrackRafts(event: String) : Track(event) {
    companion object {
        private fun build(event: String, profile: Profile?, raft: Raft?, vararg properties: Pair<String, Any?>) =
            TrackRafts(event).apply {
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                raft?.let { TrackRaft.addRaftInfo(this, it) }
                TrackCategory.addInteractionsCategory(this)
            }

        @JvmStatic fun onRaftClaimed(profile: Profile?, raft: Raft?) = build("Raft Claimed", profile, raft)
        @JvmStatic fun onRaftCreated(profile: Profile?, raft: Raft?) = build("Raft Created", profile, raft)
        /**
         * Only the size of the list is recorded: a null list gives a null invitedCount and an
         * empty one gives 0. The element type is Any? because the entries are never read.
         */
        @JvmStatic @JvmOverloads fun onRaftInvitedList(profile: Profile?, raft: Raft?, invitedUsers: List<Any?>? = null) = build("Raft Invited List", profile, raft, "invitedCount" to invitedUsers?.size)
        @JvmStatic fun onRaftJoinRequestAction(profile: Profile?, raft: Raft?, section: String?, joinRequest: String?) = build("Raft Join Request Action", profile, raft, "section" to section, "joinRequest" to joinRequest)
        @JvmStatic fun onRaftJoined(profile: Profile?, raft: Raft?) = build("Raft Joined", profile, raft)
        @JvmStatic fun onRaftMuteUpdated(owner: Profile?, raft: Raft?, notificationSetting: String) = build("Raft Mute Updated", owner, raft, "notificationSetting" to notificationSetting)
        @JvmStatic fun onRaftShared(profile: Profile?, raft: Raft?) = build("Raft Shared", profile, raft)
        @JvmStatic fun onRaftUnJoined(profile: Profile?, raft: Raft?) = build("Raft Unjoined", profile, raft)
        /**
         * also returns the same event after appending the content category, so a viewed event
         * carries both the interactions and the content category.
         */
        @JvmStatic fun onRaftViewed(profile: Profile?, raft: Raft?, raftPage: String?) = build("Raft Viewed", profile, raft, "raftPage" to raftPage).also { TrackCategory.addContentCategory(it) }
    }
}
