/*
 * Adds chat room details to an analytics Track through addRoomInfo: privacy, ID, title,
 * default-channel flag and type come from the room, with channelPrivacy and roomType supplied by
 * the imported utils. The three MARK_ constants are read-status values declared alongside and not
 * used here.
 */
package com.dorralia.raftr.analytics.common

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.utils.channelPrivacy
import com.dorralia.raftr.utils.roomType

class TrackRoom(event: String): Track(event) {

    companion object {
        private const val DM_ROOM = "DM"
        private const val CHANNEL_PRIVACY = "channelPrivacy"
        private const val CHANNEL_CHATROOM_ID = "chatroomId"
        private const val CHANNEL_CHATROOM_TITLE = "chatroomTitle"
        private const val CHANNEL_CHATROOM_DEFAULT = "defaultChannel"
        private const val CHANNEL_CHATROOM_TYPE = "chatroomType"
        private const val CHANNEL_CHATROOM_RANK = "chatroomRank"

        private const val  CHANNEL_TOPIC = "topicName"

        const val CHANNEL_READ_STATUS_MARK_ALL_READ = "MARK_ALL_READ"
        const val CHANNEL_READ_STATUS_MARK_READ = "MARK_READ"
        const val CHANNEL_READ_STATUS_MARK_UNREAD = "MARK_UNREAD"

        /**
         * The elvis branch runs only when room is null, because also returns the room itself, so a
         * present room never receives the DM type.
         */
        fun addRoomInfo(trackInput: Track, room: Room?) {
            // A missing room is tracked as a DM
            room?.also {
                trackInput.addProperties(CHANNEL_PRIVACY, it.channelPrivacy)
                trackInput.addProperties(CHANNEL_CHATROOM_ID, it.id)
                trackInput.addProperties(CHANNEL_CHATROOM_TITLE, it.name)
                trackInput.addProperties(CHANNEL_CHATROOM_DEFAULT, it.isDefaultChannel)
                trackInput.addProperties(CHANNEL_CHATROOM_TYPE, it.roomType)
                // Rank and topic are optional and are written only when present.
                it.myRank?.let { rank -> trackInput.addProperties(CHANNEL_CHATROOM_RANK, rank.name) }
                it.topic?.let { topic -> trackInput.addProperties(CHANNEL_TOPIC, topic.name) }
            } ?: trackInput.addProperties(CHANNEL_CHATROOM_TYPE, DM_ROOM)
        }
    }
}
