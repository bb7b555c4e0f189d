/*
 * Builds home screen events through one private build with defaulted entity arguments, so each
 * factory names only the entities it has. Keys are written in the order extra pairs, profile,
 * raft, post, room and content category, and a null entity adds nothing.
 */
package com.dorralia.raftr.analytics.home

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

/** Home screen events. */
class TrackHome(event: String) : Track(event) {
    companion object {
        /**
         * properties is an array rather than a vararg because it follows defaulted parameters, so
         * callers pass it by name.
         */
        private fun build(event: String, profile: Profile?, raft: Raft? = null, post: Post? = null, room: Room? = null, properties: Array<Pair<String, Any?>> = emptyArray()) =
            TrackHome(event).apply {
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                raft?.let { TrackRaft.addRaftInfo(this, it) }
                post?.let { TrackPost.addPostInfo(this, it) }
                room?.let { TrackRoom.addRoomInfo(this, it) }
                TrackCategory.addContentCategory(this)
            }

        @JvmStatic fun onHomeViewed(profile: Profile?, homePage: String?, postType: String?) = build("Home Viewed", profile, properties = arrayOf("homePage" to homePage, "postType" to postType))
        @JvmStatic fun onHomeDiscoveryContentClicked(profile: Profile?, raft: Raft?) = build("Home Discovery Content Clicked", profile, raft)
        @JvmStatic fun onHomeTimelyContextClicked(profile: Profile?, post: Post?) = build("Home Timely Content Clicked", profile, post = post)
        /**
         * JvmOverloads gives Java a two-argument form with no post. A bare null third argument
         * matches both this and the Room overload, so callers must pass a typed value.
         */
        @JvmStatic @JvmOverloads fun onHomeUpdateStreamClicked(profile: Profile?, raft: Raft?, post: Post? = null) = build("Home Update Stream Clicked", profile, raft, post)
        @JvmStatic fun onHomeUpdateStreamClicked(profile: Profile?, raft: Raft?, room: Room?) = build("Home Update Stream Clicked", profile, raft, room = room)
    }
}
