/*
 * Maps a room payload through Gson field names onto a Serializable entity, then derives display
 * and state values from those fields. Most properties have private setters, so besides
 * deserialization only the two constructors fill them. The id, name, mutedUntil, requestId and
 * myRank properties stay writable from outside. The derived members store nothing, so each call
 * recomputes its answer from the fields or the current clock.
 */
package com.dorralia.raftr.api.entities

import com.google.gson.annotations.SerializedName
import com.dorralia.raftr.api.entities.chat.LastMessage
import com.dorralia.raftr.utils.StatusChoices
import java.io.Serializable
import java.util.Calendar
import java.util.Date

class Room : Serializable {
    var id: String? = null
    @SerializedName("privacy_level")
    val privacyLevel: Int = 1
    var name: String? = null
    var image: String? = null
        private set
    @SerializedName("last_alert_clear")
    var lastAlertClear: String? = null
        private set
    var pk: Long = 0
        private set
    @SerializedName("user_generated")
    var isUserGenerated: Boolean = false
        private set
    @SerializedName("event_count")
    var eventCount = 0
        private set
    @SerializedName("participants_count")
    var participantsCount = 0
        private set
    @SerializedName("members_preview")
    var memberPreview: List<Profile?>? = null
        private set
    val raft: Raft? = null
    @SerializedName("raft_id")
    var raftId: String? = null
        private set
    @SerializedName("banned")
    var isBanned: Boolean = false
        private set
    var disabled: Boolean = false
        private set
    @SerializedName("default")
    var isDefaultChannel: Boolean = false
        private set
    @SerializedName("socket_room")
    var socketRoom: String? = null
        private set
    var description: String? = null
        private set
    @SerializedName("upcoming_event_count")
    var upcomingEventCount = 0
        private set
    @SerializedName("attachments_count")
    var attachmentsCount = 0
        private set
    @SerializedName("urls")
    var urls: List<Url?>? = null
        private set
    @SerializedName("public")
    var isPublic: Boolean = false
        private set
    @SerializedName("restricted")
    var isRestricted: Boolean = false
        private set
    @SerializedName("request_count")
    var requestCount = 0
        private set
    @SerializedName("frozen")
    var isFrozen: Boolean = false
        private set
    @SerializedName("offline_message_count")
    var offlineMessageCount = 0
        private set
    @SerializedName("invited_by")
    var invitedBy: Profile? = null
        private set
    @SerializedName("autojoin")
    var isAutoJoin: Boolean = false
        private set
    @SerializedName("last_message")
    var lastMessage: LastMessage? = null
        private set
    @SerializedName("banned_user_count")
    var bannedCount = 0
        private set
    /**
     * Writable from outside; isMuted and isMutedForever compare it with the current time on every
     * call, so a change takes effect at once.
     */
    @SerializedName("muted_until")
    var mutedUntil: Date? = null
    @SerializedName("poll_count")
    var pollCount = 0
        private set
    @SerializedName("open_poll_count")
    var openPollCount = 0
        private set
    @SerializedName("media_count")
    var mediaCount = 0
        private set
    @SerializedName("request_id")
    var requestId: String? = null
    @SerializedName("my_rank")
    var myRank: StatusChoices? = null
    @SerializedName("suggestion_count")
    var suggestionCount = 0
        private set
    var topic: Topic? = null
        private set
    @SerializedName("restricted_count")
    var restrictedCount = 0
        private set

    /**
     * The two constructors overload on the fourth parameter, an Int participant count here versus
     * a nullable description below; every field not passed keeps its declared default.
     */
    constructor(name: String, imageUrl: String, pk: Long, participantsCount: Int) {
        this.name = name
        this.image = imageUrl
        this.pk = pk
        this.participantsCount = participantsCount
    }

    constructor(name: String, image: String, pk: Long, description: String?) {
        this.name = name
        this.image = image
        this.pk = pk
        this.description = description
    }

    fun isMuted(): Boolean {
        // Copied to a local because a mutable property can't be smart-cast to non-null; the result
        // is true only when the mute ends in the future.
        val mutedUntilInternal = mutedUntil
        return mutedUntilInternal != null && mutedUntilInternal.after(Calendar.getInstance().time)
    }

    /**
     * A null myRank matches neither rank, so it gives false.
     */
    val isAdmin: Boolean
        get() = myRank == StatusChoices.LEADER || myRank == StatusChoices.CO_LEADER

    fun getChannelPrivacy(): String {
        return when (privacyLevel) {
            2 -> "PRIVATE"
            3 -> "SECRET"
            else -> "PUBLIC"
        }
    }

    val isMutedForever: Boolean
        get() {
            // With no end date there is no mute at all, so it never counts as forever.
            if(mutedUntil == null) return false
            val reminder = Calendar.getInstance()
            reminder.time = Date()
            // A mute ending more than seven days ahead counts as forever: one ending in 30 days
            // gives true, one ending in 3 days gives false.
            reminder.add(Calendar.DAY_OF_YEAR, 7)
            return reminder.time.before(mutedUntil)
        }

    fun getNotificationsDefaultStatus(): Int {
        // The boundary is inclusive: 250 participants gives 7, 251 gives 2.
        return if(participantsCount <= SMALL_CHATROOM_LIMIT) 7 else 2
    }

    fun getRoomType(): String {
        // A non-empty raftId or a present raft object makes it CHANNEL; an empty raftId with no
        // raft falls through to PMG.
        return if(!raftId.isNullOrEmpty() || raft != null) "CHANNEL" else "PMG"
    }

    companion object {
        // Rooms up to this many participants get the fuller default notification status
        private const val SMALL_CHATROOM_LIMIT: Int = 250
    }
}
