/*
 * Builds the one chat message event, seen-by viewed, by applying the profile, room and message
 * detail helpers and then the content category. Unlike the channel builders, room and message go
 * to their helpers even when null, so null handling is left to TrackRoom and TrackMessageDetail.
 */
package com.dorralia.raftr.analytics.chat

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackMessageDetail
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRoom
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room

/** Chat message events. */
class TrackChat(event: String) : Track(event) {
    companion object {
        @JvmStatic
        fun onChatMessageSeenBy(profile: Profile?, room: Room?, message: MessageDetail?) = TrackChat("Chat Message Seen By Viewed").apply {
            TrackProfile.addProfileInfo(this, profile)
            TrackRoom.addRoomInfo(this, room)
            TrackMessageDetail.addMessageDetailInfo(this, message)
            TrackCategory.addContentCategory(this)
        }
    }
}
