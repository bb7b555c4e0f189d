/*
 * Drives one channel, or one direct conversation, across its screens. Every backend call goes
 * through request, which brackets it with loading states, maps a 204 to null and sends errors to
 * handleError. Results are sent into two buffered Channels, one for the channel screens and one
 * for the info screen, and read as flows. Several callbacks also update room, which the later
 * calls read through roomPk. So room must be set by setRoom or getChannel before any call that
 * uses it.
 */
package com.dorralia.raftr.channel.ui

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.api.entities.body.CreateChannelBody
import com.dorralia.raftr.api.entities.body.MuteAllNotificationsData
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import com.dorralia.raftr.repository.chatroom.ChatRoomRepository
import com.dorralia.raftr.repository.images.ImagesRepository
import com.dorralia.raftr.repository.messages.MessagesRepository
import com.dorralia.raftr.repository.raft.RaftRepository
import com.dorralia.raftr.repository.user.UserRepository
import io.reactivex.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import retrofit2.HttpException
import retrofit2.Response

/** Runs an RxJava call of [RaftrApiService] off the main thread as a Retrofit [Response]. */
internal suspend fun <T : Any> rxResponse(call: () -> Observable<T>): Response<T> = withContext(Dispatchers.IO) {
    // blockingFirst blocks the thread, which is why the call runs on Dispatchers.IO.
    try {
        // Wraps the first emitted value as a 200 Response. If nothing is emitted, blockingFirst
        // throws NoSuchElementException, which is not caught here.
        Response.success(call().blockingFirst())
    } catch (e: HttpException) {
        // An HttpException carries the error Response. It is handed back typed as T so that
        // raftrCall can classify it like any other failed call.
        @Suppress("UNCHECKED_CAST")
        e.response() as Response<T>
    }
}

/**
 * One channel (or, with room = false, one direct conversation) and its info and settings screens,
 * shared through the activity.
 */
class RaftChannelViewModel(
    private val chatRoomRepository: ChatRoomRepository,
    private val chatRoomsRepository: ChatRoomsRepository,
    private val messagesRepository: MessagesRepository,
    private val userRepository: UserRepository,
    private val imagesRepository: ImagesRepository,
    private val raftRepository: RaftRepository
) : BaseViewModel() {

    /**
     * Renames the generated setter on the JVM, because its signature setRoom(Room) would clash
     * with the explicit setRoom method below.
     */
    @set:JvmName("assignRoom")
    lateinit var room: Room

    /** The other user of a direct conversation, once loaded. */
    var userProfile: Profile? = null
        /**
         * Set only by getProfile, so the DM actions below do nothing until a profile has loaded.
         */
        private set

    /**
     * A buffered Channel keeps a state until a collector takes it: each state reaches one
     * collector once and is never replayed. send suspends only when the buffer is full.
     */
    private val raftChannelStates = Channel<RaftChannelState>(Channel.BUFFERED)
    val raftChannelStatesAsFlow: Flow<RaftChannelState> = raftChannelStates.receiveAsFlow()

    private val raftChannelInfoStates = Channel<RaftChannelInfoState>(Channel.BUFFERED)
    val raftChannelInfoStatesAsFlow: Flow<RaftChannelInfoState> = raftChannelInfoStates.receiveAsFlow()

    /**
     * Lets callers check room before triggering anything that reads roomPk, which would throw when
     * room is unset.
     */
    fun isRoomInitialized() = ::room.isInitialized

    fun setRoom(room: Room) {
        this.room = room
    }

    fun setIdle() {
        handleLoading(LoadingState.OnIdle)
    }

    /**
     * Read inside each call lambda, so it uses whatever room holds when the request actually runs.
     */
    private val roomPk get() = room.pk.toString()

    /** Calls the backend with the loading state on; 204 reaches [onSuccess] as null. */
    private fun <T> request(call: suspend () -> Response<T>, onSuccess: suspend (T?) -> Unit) {
        // Each call gets its own coroutine, so several requests can overlap and one finishing sets
        // OnIdle while another is still loading.
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            when (val response = raftrCall(call)) {
                is RaftrResponse.Success -> onSuccess(response.data)
                is RaftrResponse.EmptySuccess -> onSuccess(null)
                else -> handleError(response)
            }
            // Reached after success and error alike, but after onSuccess returns, so a callback
            // that suspends delays it.
            handleLoading(LoadingState.OnIdle)
        }
    }

    /**
     * A 204 gives null, which sends nothing and leaves room unchanged.
     */
    fun getChannel(channelPk: Int) = request({ messagesRepository.getChatRoom(channelPk.toString()) }) {
        it?.let { channel ->
            room = channel
            raftChannelStates.send(RaftChannelState.OnChannelSuccess(channel))
        }
    }

    fun refreshChannel() = request({ messagesRepository.getChatRoom(roomPk) }) {
        it?.let { channel ->
            room = channel
            raftChannelStates.send(RaftChannelState.OnChannelRefresh(channel))
        }
    }

    /** The first page of pending join requests; the screen only asks whether there are any. */
    fun getChannelRequests(channelPk: Int) =
        request({ chatRoomRepository.getChatRoomRequests(channelPk.toString(), 1, 10) }) {
            // Requests page 1 with size 10 and sends it only when a body came back.
            it?.let { requests -> raftChannelStates.send(RaftChannelState.OnRequestsSuccess(requests)) }
        }

    /** The other user of a direct conversation; opening it marks its messages read. */
    fun getProfile(userPk: Int) = request({ userRepository.getProfile(userPk.toString()) }) {
        // Assigned even when the body is null, so a 204 clears a previously loaded profile.
        userProfile = it
        raftChannelStates.send(RaftChannelState.OnProfileSuccess)
        // The read-marking result is ignored, and the message cache is marked expired whether or
        // not it succeeded.
        raftrCall { messagesRepository.markConversationAsRead(userPk) }
        messagesRepository.markMessagesCacheExpired()
    }

    fun muteDmConversation(data: MuteAllNotificationsData) {
        // Without a loaded profile there is no user to mute, so nothing is sent.
        val user = userProfile ?: return
        request({ rxResponse { RaftrApiService.getInstance().muteAllNotificationsOnDMs(user.pk.toString(), data) } }) {
            // Fetches the profile again so the screen sees the new mute state. That fetch also
            // marks the conversation read again.
            getProfile(user.pk)
        }
    }

    fun unMuteDmConversation() {
        val user = userProfile ?: return
        // Same flow as muteDmConversation, without a mute end.
        request({ rxResponse { RaftrApiService.getInstance().unMuteAllNotificationsOnDMs(user.pk.toString()) } }) {
            getProfile(user.pk)
        }
    }

    fun blockUser() {
        val user = userProfile ?: return
        request({ userRepository.blockUser(user.pk.toString()) }) {
            raftChannelStates.send(RaftChannelState.OnBlockUserSuccess)
        }
    }

    fun hideConversation() {
        // Passes pk as it is, unlike the other calls, which convert it to a String.
        val user = userProfile ?: return
        request({ messagesRepository.hideDmConversation(user.pk) }) {
            raftChannelStates.send(RaftChannelState.OnHideConversationSuccess)
        }
    }

    fun editChannel(body: CreateChannelBody) = request({ chatRoomRepository.editChatRoom(roomPk, body) }) {
        // A 204 keeps the old room, but OnEditSuccess is still sent.
        it?.let { channel -> room = channel }
        raftChannelStates.send(RaftChannelState.OnEditSuccess)
    }

    /** Uploads a new channel icon, then saves it as the channel's avatar. */
    fun uploadImage(image: MultipartBody.Part) = request({ imagesRepository.uploadImage(image) }) {
        // Starts a second request from inside the first. Loading goes idle after the upload and
        // then on again for the edit. The current room fields are copied so that only the avatar
        // changes.
        it?.let { uploaded ->
            editChannel(CreateChannelBody(room.name, room.raft?.pk, room.description, room.privacyLevel, uploaded.pk, room.topic))
        }
    }

    fun editFreezeStatus(frozen: Boolean) =
        request({ chatRoomRepository.patchChatRoom(roomPk, mapOf("frozen" to frozen)) }) {
            // Patches only the frozen flag; room is replaced only when a body returns.
            it?.let { channel -> room = channel }
            raftChannelStates.send(RaftChannelState.OnEditSuccess)
        }

    fun getMembers() = request({ chatRoomRepository.getChatRoomMembers(roomPk, 1, 10) }) {
        // First 10 members only; a 204 sends an empty list.
        raftChannelStates.send(RaftChannelState.OnMembersSuccess(it?.result ?: emptyList()))
    }

    fun muteChannel(muteUntil: String? = null) =
        request({ chatRoomRepository.muteChatRoom(roomPk, MuteAllNotificationsData(muteUntil)) }) {
            raftChannelStates.send(RaftChannelState.OnMuteSuccess)
        }

    fun unMuteChannel() = request({ chatRoomRepository.unMuteChatRoom(roomPk) }) {
        raftChannelStates.send(RaftChannelState.OnUnMuteSuccess)
    }

    fun getShareShortUrl(url: String) = request({ rxResponse { RaftrApiService.getInstance().postShortUrl(url) } }) {
        it?.let { shortUrl -> raftChannelStates.send(RaftChannelState.OnShareShortUrlSuccess(shortUrl)) }
    }

    fun getChannelPreferences(channelPk: String) =
        request({ chatRoomsRepository.getChannelPreferences(channelPk) }) {
            // Sent even on a 204, as an empty list.
            raftChannelStates.send(RaftChannelState.OnPreferencesReceived(it ?: emptyList()))
        }

    fun getRaftPreferences(raftPk: String) = request({ raftRepository.getRaftPreferences(raftPk) }) {
        raftChannelStates.send(RaftChannelState.OnRaftPreferencesReceived(it ?: emptyList()))
    }

    /** Picks one of the preference's options (7 all, 2 mentions, 3-6 bundles, 1 none). */
    fun setNotificationsPreference(preferencePk: Int, value: Int) =
        request({ chatRoomsRepository.editChannelPreference(roomPk, preferencePk, value, null) }) {
            // Nothing is sent on a 204.
            it?.let { preference -> raftChannelStates.send(RaftChannelState.OnEditPreferenceSuccess(preference)) }
        }

    /** Sets the preference to none until [mutedUntil]; an empty one mutes with no end. */
    fun muteNotifications(preferencePk: Int, mutedUntil: String) =
        request({ chatRoomsRepository.editChannelPreference(roomPk, preferencePk, NONE, mutedUntil.ifEmpty { null }) }) {
            it?.let { preference -> raftChannelStates.send(RaftChannelState.OnEditPreferenceSuccess(preference)) }
        }

    /**
     * Page size 4: the info screen shows at most four items.
     */
    fun getRecentChatRoomMedia() = request({ messagesRepository.getChatRoomMedia(roomPk, 1, 4) }) {
        raftChannelInfoStates.send(RaftChannelInfoState.OnRecentMediaReceived(it?.result ?: emptyList()))
    }

    fun getLastChatRoomPoll() = request({ messagesRepository.getChatRoomPolls(roomPk, 1, 1) }) {
        // Sends the first item of a one-item page; when there is none, nothing is sent and the
        // section stays as it was.
        it?.result?.firstOrNull()?.let { poll -> raftChannelInfoStates.send(RaftChannelInfoState.OnLastPollReceived(poll)) }
    }

    fun getLastChatRoomEvent() = request({ messagesRepository.getChatRoomEvents(roomPk, 1, 1) }) {
        // Same as getLastChatRoomPoll, for events.
        it?.result?.firstOrNull()?.let { event -> raftChannelInfoStates.send(RaftChannelInfoState.OnLastEventReceived(event)) }
    }

    fun getRecentChatRoomFiles() = request({ messagesRepository.getChatRoomFiles(roomPk, 1, 2) }) {
        val files = it?.result ?: emptyList()
        // An empty result sends nothing, so the files section is not shown.
        if (files.isNotEmpty()) raftChannelInfoStates.send(RaftChannelInfoState.OnRecentFilesReceived(files))
    }

    fun checkForBookmarks() = request({ messagesRepository.getChatRoomBookmarks(roomPk, 1, 1) }) {
        // Whether a list exists at all; a null body makes isNullOrEmpty true, so false is sent.
        raftChannelInfoStates.send(RaftChannelInfoState.OnBookmarksCheckReceived(!it?.result.isNullOrEmpty()))
    }

    /** Shows the chat settings tooltip while the user has not seen it. */
    fun fetchTooltips(profile: Profile) {
        // `!= true` also returns early when unviewedTooltips is null, so a profile without that
        // list never sees the tooltip.
        if (profile.unviewedTooltips?.contains(TooltipData.CHAT_NUDGE.pk) != true) return
        request({ userRepository.fetchTooltip(TooltipData.CHAT_NUDGE.pk) }) {
            it?.let { tooltip -> raftChannelInfoStates.send(RaftChannelInfoState.OnChatSettingsTooltipReceived(tooltip)) }
        }
    }

    /** Marks the tooltip seen, then hands back the refreshed own profile. */
    fun markTooltipAsRead(tooltipPk: Int) = request({ userRepository.markTooltipViewed(tooltipPk) }) {
        // Expires the cached user first so that the forced fetch cannot return the stale profile.
        // firstOrNull takes the first emitted value and stops collecting.
        userRepository.markUserCacheExpired()
        userRepository.fetchProfileWithCache(force = true).firstOrNull()?.let {
            raftChannelInfoStates.send(RaftChannelInfoState.OnUpdatedProfile(it))
        }
    }

    fun leaveRoom() = request({ chatRoomRepository.leaveChatRoom(roomPk) }) {
        raftChannelInfoStates.send(RaftChannelInfoState.OnLeaveChannelSuccess)
    }

    fun deleteChannel() {
        // Captured before the launch, so a later change to room cannot change which channel is
        // deleted or reported.
        val deleted = room
        request({ chatRoomRepository.deleteChatRoom(deleted.pk.toString()) }) {
            raftChannelInfoStates.send(RaftChannelInfoState.OnDeleteChannelSuccess(deleted))
        }
    }

    /** Lets members create channels in the raft (status 1) or no one (null). */
    fun switchCreateChannels(raftId: Int, allowed: Boolean) =
        request({ raftRepository.patchRaft(raftId.toString(), mapOf("chat_channels_allowed_status" to if (allowed) 1 else null)) }) {
            it?.let { raft -> raftChannelInfoStates.send(RaftChannelInfoState.HandlePatchRaftState(raft)) }
        }

    /** Disables or enables the raft's default chat. */
    fun switchRaftChat(roomId: Long?, disabled: Boolean) {
        // A null id does nothing. The empty callback means success sends no state; only errors
        // surface.
        roomId ?: return
        request({ chatRoomRepository.patchChatRoom(roomId.toString(), mapOf("disabled" to disabled)) }) {}
    }

    private companion object {
        /**
         * The preference value meaning no notifications, used by muteNotifications.
         */
        const val NONE = 1
    }
}
