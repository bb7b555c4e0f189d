/*
 * Builds one analytics event for an action on a member. The action string is added first, then the
 * profile's info, the raft's and the room's info when each is given, and the interactions
 * category. The event is returned unsent.
 */
package com.dorralia.raftr.analytics.safety

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.analytics.common.TrackRoom
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

/** Safety actions leaders take on members. */
class TrackSafety(event: String) : Track(event) {
    companion object {
        @JvmStatic
        fun onAdminSafetyMemberAction(profile: Profile?, raft: Raft?, room: Room?, memberAction: String?) = TrackSafety("Admin Safety Member Action").apply {
            addProperties("memberAction", memberAction)
            TrackProfile.addProfileInfo(this, profile)
            // raft and room are optional, and each is skipped on its own when null.
            raft?.let { TrackRaft.addRaftInfo(this, it) }
            room?.let { TrackRoom.addRoomInfo(this, it) }
            TrackCategory.addInteractionsCategory(this)
        }
    }
}
