/*
 * Builds the deep link opened event from the profile and each non-null entity among raft, post and
 * room. A missing entity adds no keys at all rather than null values. The navigation category is
 * written last, after all entity keys.
 */
package com.dorralia.raftr.analytics.deeplink

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackPost
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.analytics.common.TrackRoom
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

/** A link into the app was opened; it carries whichever of raft, post and room it led to. */
class TrackDeeplink(event: String) : Track(event) {
    companion object {
        @JvmStatic
        fun onDeeplinkOpened(profile: Profile?, raft: Raft?, post: Post?, room: Room?) = TrackDeeplink("Deeplink Opened").apply {
            TrackProfile.addProfileInfo(this, profile)
            raft?.let { TrackRaft.addRaftInfo(this, it) }
            post?.let { TrackPost.addPostInfo(this, it) }
            room?.let { TrackRoom.addRoomInfo(this, it) }
            TrackCategory.addNavigationCategory(this)
        }
    }
}
