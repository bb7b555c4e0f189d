/*
 * Builds chat group events. build writes the extra pairs, then the profile keys, then room keys
 * only when a room is given, and the interactions category last. A few factories add more keys
 * after build returns, which is why they use also. Poll votes also attach raft and message detail
 * keys through the shared helpers.
 */
package com.dorralia.raftr.analytics.channels

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackMessageDetail
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.analytics.common.TrackRoom
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

/** Chat group (channel) events; each carries the user and the room when there is one. */
class TrackChannels(event: String) : Track(event) {
    companion object {
        private fun build(event: String, profile: Profile?, room: Room?, vararg properties: Pair<String, Any?>) =
            TrackChannels(event).apply {
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                room?.let { TrackRoom.addRoomInfo(this, it) }
                TrackCategory.addInteractionsCategory(this)
            }

        /**
         * Counts the invited users, or records 0 when the list is null; three users give
         * invitedCount 3.
         */
        @JvmStatic fun onChannelGroupInvited(profile: Profile?, room: Room?, socialUsers: List<Any?>?) = build("Chat Group Invited", profile, room, "invitedCount" to (socialUsers?.size ?: 0))
        @JvmStatic fun onChatGroupArchiveOpened(profile: Profile?, room: Room?) = build("Chat Group Archive Opened", profile, room)
        @JvmStatic fun onChatGroupContentListSorted(profile: Profile?, room: Room?, sortType: String?, contentType: String?) = build("Chat Group Content List Sorted", profile, room, "sortType" to sortType, "contentType" to contentType)
        @JvmStatic fun onChatGroupCreated(profile: Profile?, room: Room?) = build("Chat Group Created", profile, room)
        @JvmStatic fun onChatGroupDeleted(profile: Profile?, room: Room?) = build("Chat Group Deleted", profile, room)
        @JvmStatic fun onChatGroupEdited(profile: Profile?, room: Room?) = build("Chat Group Edited", profile, room)
        @JvmStatic fun onChatGroupJoinRequestAction(profile: Profile?, room: Room?, joinRequest: String?) = build("Chat Group Join Request Action", profile, room, "joinRequest" to joinRequest)
        @JvmStatic fun onChatGroupJoined(profile: Profile?, room: Room?) = build("Chat Group Joined", profile, room)
        /**
         * Kotlin picks this String overload over the CharSequence one when given a String. The
         * other overload's toString call therefore lands here without recursion.
         */
        @JvmStatic fun onChatGroupMuteUpdated(profile: Profile?, room: Room?, notificationSetting: String) = build("Chat Group Mute Updated", profile, room, "notificationSetting" to notificationSetting)
        /** The same event, as the notification setting screens name its arguments. */
        @JvmStatic fun onChatGroupMuteUpdated(user: Profile?, room: Room?, action: CharSequence) = onChatGroupMuteUpdated(user, room, action.toString())
        @JvmStatic fun onChatGroupReadStatusUpdated(profile: Profile?, room: Room?, action: String, source: String?) = build("Chat Group Read Status Updated", profile, room, "action" to action, "source" to source)
        @JvmStatic fun onChatGroupShared(profile: Profile?, room: Room?) = build("Chat Group Shared", profile, room)
        @JvmStatic fun onChatGroupUnJoined(profile: Profile?, room: Room?) = build("Chat Group Unjoined", profile, room)
        /**
         * Adds the content category after build's interactions category, so both are applied.
         * Where they share a key, the content value is kept.
         */
        @JvmStatic fun onChatGroupViewed(profile: Profile?, room: Room?) = build("Chat Group Viewed", profile, room).also { TrackCategory.addContentCategory(it) }
        /**
         * Raft keys are added only for a non-null raft, but the message detail helper always runs,
         * even with a null message. pollOption is the text of the user's own vote, and it is null
         * when there is none.
         */
        @JvmStatic fun onChatMessagePollVoted(profile: Profile?, raft: Raft?, room: Room?, message: MessageDetail?, poll: Poll?) =
            build("Chat Message Poll Voted", profile, room, "pollId" to poll?.pk, "pollOption" to poll?.myVote?.text).also {
                // The lambda names the raft r because it refers to the track.
                raft?.let { r -> TrackRaft.addRaftInfo(it, r) }
                TrackMessageDetail.addMessageDetailInfo(it, message)
            }
    }
}
