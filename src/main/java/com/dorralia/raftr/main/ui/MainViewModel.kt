/*
 * Runs the main screen's network actions in viewModelScope and reports each outcome in one of two
 * ways. Some go out as a MainState on an unlimited Channel that MainActivity collects through
 * statesAsFlow. Others are posted as events on the shared Otto bus. Almost every call goes through
 * raftrCall and branches on the RaftrResponse kind, with isDone counting Success and EmptySuccess
 * alike. Some flows span several calls and keep state in fields: onDeletePost stores the adapter
 * and row that onConfirmPostDelete and removePostFromAdapter use later, and userPk must be set
 * before fetchProfileForHelper runs.
 */
package com.dorralia.raftr.main.ui

import androidx.lifecycle.viewModelScope
import com.dorralia.raftr.RaftrApplication
import com.dorralia.raftr.activities.Reactions
import com.dorralia.raftr.adapters.MutablePostsAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Poll
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.TooltipData
import com.dorralia.raftr.home.ui.HomeViewModel
import com.dorralia.raftr.api.entities.body.JoinCommunityBody
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.events.raftfp.UpdateEventPinnedEvent
import com.dorralia.raftr.common.extensions.raftrCall
import com.dorralia.raftr.events.FetchCommunityFailedEvent
import com.dorralia.raftr.events.FetchExpandedUrlSuccessEvent
import com.dorralia.raftr.events.FetchLinksProfileFailedEvent
import com.dorralia.raftr.events.FetchLinksProfileSuccessEvent
import com.dorralia.raftr.events.FetchLinksRaftFailedEvent
import com.dorralia.raftr.events.FetchLinksRaftSuccessEvent
import com.dorralia.raftr.events.FetchLinksRoomFailedEvent
import com.dorralia.raftr.events.FetchLinksRoomSuccessEvent
import com.dorralia.raftr.events.ForceHideWaitOverlayEvent
import com.dorralia.raftr.events.GetNotificationsCountFailedEvent
import com.dorralia.raftr.events.GetNotificationsCountSuccessEvent
import com.dorralia.raftr.events.GetProfileFromPushSuccessEvent
import com.dorralia.raftr.events.InterestedClicked
import com.dorralia.raftr.events.JoinChannelFailedEvent
import com.dorralia.raftr.events.JoinChannelSuccessEvent
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.OnShareClick
import com.dorralia.raftr.events.DeletePostClicked
import com.dorralia.raftr.events.SendInterestFailedEvent
import com.dorralia.raftr.events.ShortUrlFailedEvent
import com.dorralia.raftr.events.ShortUrlSuccessEvent
import com.dorralia.raftr.events.ThumbsDelete
import com.dorralia.raftr.events.ThumbsDown
import com.dorralia.raftr.events.ThumbsUp
import com.dorralia.raftr.events.UnsubscribeFromEmailSuccessEvent
import com.dorralia.raftr.events.explore.InterestEventCardClickedEvent
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.events.home.ConfirmPostDeleteEvent
import com.dorralia.raftr.events.home.HomeBadgeChangeEvent
import com.dorralia.raftr.events.home.PinPostFailedEvent
import com.dorralia.raftr.events.home.PinPostSuccessEvent
import com.dorralia.raftr.events.home.UnPinPostSuccessEvent
import com.dorralia.raftr.events.messages.RoomFailedEvent
import com.dorralia.raftr.events.messages.RoomReceivedEvent
import com.dorralia.raftr.events.posts.PollCustomDuplicatedEvent
import com.dorralia.raftr.events.posts.PollCustomOptionFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftFailedEvent
import com.dorralia.raftr.events.raftfp.JoinRaftSuccessEvent
import com.dorralia.raftr.events.userprofile.ChangeActiveCommunityReceivedEvent
import com.dorralia.raftr.events.userprofile.CommunityDetailReceivedEvent
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.utils.BusProvider
import com.squareup.otto.Bus
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import java.net.HttpURLConnection

/**
 * The main screen's model: profile, community, feed and notification actions. Results go out as
 * [MainState]s on [statesAsFlow] or as bus events that the screens already subscribe to.
 */
class MainViewModel(val repository: MainRepository) : BaseViewModel() {

    /**
     * The app-wide bus, so events posted here reach every registered subscriber, not only this
     * screen's.
     */
    val bus: Bus = BusProvider.getInstance()

    /**
     * With UNLIMITED capacity, trySend never fails for lack of room. States sent before the
     * activity starts collecting are buffered, not dropped.
     */
    val statesChannel = Channel<MainState>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each state to one collector only, so a second collector would split the
     * states rather than see all of them.
     */
    val statesAsFlow: Flow<MainState> = statesChannel.receiveAsFlow()

    /** The room or raft an invitation sheet is about, kept until it is joined. */
    var invitedRoom: Room? = null
    var invitedRaft: Raft? = null

    /** Deep-link helper: the raft or room being resolved, the inviting user's pk and profile. */
    var raft: Raft? = null
    var room: Room? = null
    var retrievingRoomData = false
    var userPk: String? = null
    var invitedBy: Profile? = null

    /** 1 post, 2 event post, 3 raft, 4 channel: what the next short URL is shared as. */
    var shareMode = 0
    private var currentRaftName: String? = null

    /** The feed and row of the post being removed. */
    var currentAdapter: MutablePostsAdapter? = null
    /**
     * -1 means no row is recorded, and removePostFromAdapter does nothing until onDeletePost
     * stores a position of 0 or more.
     */
    var currentPosition = -1

    /** The community to go back to after a switch. */
    @set:JvmName("assignPreviousCommunity")
    lateinit var previousCommunity: Community

    /**
     * The last successful fetch, minus the nudges marked read since then. A failed fetch keeps the
     * previous list.
     */
    private var nudges: List<UserNudge> = emptyList()

    /** Social links added on the profile editor and not saved yet, by network. */
    val pendingSocialNetworks: MutableMap<String, String> = mutableMapOf()

    /** A new profile edit starts without the links of an earlier, unsaved one. */
    fun clearSocialNetworks() = pendingSocialNetworks.clear()

    /**
     * previousCommunity is lateinit, so reading it before this call throws
     * UninitializedPropertyAccessException. The setter's JvmName keeps it from clashing with this
     * method's JVM signature.
     */
    fun setPreviousCommunity(community: Community) {
        previousCommunity = community
    }

    fun setCurrentRaftName(raftName: String?) {
        currentRaftName = raftName
    }

    /**
     * The trySend result is ignored; on an unlimited channel it fails only after the channel is
     * closed.
     */
    private fun send(state: MainState) {
        statesChannel.trySend(state)
    }

    // Profile and communities

    fun updateProfile() {
        // For each profile the flow emits, every raft is paged in before the state is sent, so
        // each emission costs a full getMyRaftsResponse.
        viewModelScope.launch {
            try {
                repository.userRepository.fetchProfileWithCache(force = true).collect {
                    it.myRafts = repository.getMyRaftsResponse()
                    send(MainState.OnUpdatedProfile(it, true))
                }
            } catch (e: Exception) {
                // Any exception from the flow is reported as a generic error with code 0.
                handleError(RaftrResponse.Error("No Internet", 0))
            }
        }
    }

    fun fetchMyRafts() {
        // getMyRaftsResponse catches its own errors, so a state is sent even when paging failed,
        // possibly with an empty or partial list.
        viewModelScope.launch { send(MainState.OnFetchMyRafts(repository.getMyRaftsResponse())) }
    }

    fun refreshCommunities() {
        viewModelScope.launch {
            try {
                repository.userRepository.fetchPreAuthorizedCommunities()
            } catch (e: Exception) {
                // Kept as last loaded; the switcher opens only once they are known.
            }
        }
    }

    fun getPreAuthorizedCommunities(): List<Community>? = repository.userRepository.preAuthorizedCommunities

    /** Loads the chosen community; the screen then confirms it with [setActiveCommunity]. */
    fun getCommunityToSetActive(community: Community) {
        viewModelScope.launch {
            // A success posts ChangeActiveCommunityReceivedEvent, the same event joinCommunity
            // posts, and the switch goes on from there.
            when (val response = raftrCall { repository.userRepository.fetchCommunityDetail(community.pk) }) {
                is RaftrResponse.Success -> bus.post(ChangeActiveCommunityReceivedEvent(response.data))
                else -> {
                    // Any other outcome hides the overlay first, then reports the error message;
                    // an outcome other than Error sends null.
                    bus.post(ForceHideWaitOverlayEvent())
                    bus.post(FetchCommunityFailedEvent((response as? RaftrResponse.Error)?.message))
                }
            }
        }
    }

    /** Switches the active community, then reloads the profile (with its rafts) for it. */
    fun setActiveCommunity(community: Community) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.userRepository.changeActiveCommunity(community.pk) }) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> {
                    // All three caches are marked expired before the forced reload, so the next
                    // reads fetch data for the new community.
                    repository.userRepository.markUserCacheExpired()
                    repository.notificationsRepository.markNotificationsCountCacheExpired()
                    repository.messagesRepository.markMessagesCacheExpired()
                    try {
                        repository.userRepository.fetchProfileWithCache(force = true).collect(ProfileCollector(this@MainViewModel))
                    } catch (e: Exception) {
                        handleError(RaftrResponse.Error("No Internet", 0))
                    }
                }
                else -> handleError(response)
            }
            // Runs after success and failure alike, so the overlay shown for the switch is hidden
            // either way.
            bus.post(ForceHideWaitOverlayEvent())
        }
    }

    fun fetchCommunityDetail(community: Community) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.userRepository.fetchCommunityDetail(community.pk) }) {
                is RaftrResponse.Success -> bus.post(CommunityDetailReceivedEvent(response.data))
                else -> {
                    // Only the failure path clears loading; a success leaves the loading state as
                    // it is.
                    handleLoading(LoadingState.OnIdle)
                    handleError(response)
                }
            }
        }
    }

    /** Joins as the given persona, then makes the joined community the active one as the switcher does. */
    fun joinCommunity(community: Community, personaPk: String, code: String?) {
        viewModelScope.launch {
            // The event carries the community passed in, not a server copy, since the join
            // response is not read.
            when (val response = raftrCall { repository.userRepository.joinCommunity(community.pk, JoinCommunityBody(personaPk, code)) }) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> bus.post(ChangeActiveCommunityReceivedEvent(community))
                else -> {
                    handleLoading(LoadingState.OnIdle)
                    handleError(response)
                }
            }
        }
    }

    fun followUser(userId: String) {
        // handleFailure reports only outcomes other than Success and EmptySuccess, so a successful
        // follow is silent.
        viewModelScope.launch { handleFailure(raftrCall { repository.userRepository.followUser(userId) }) }
    }

    fun unFollowUser(userId: String) {
        viewModelScope.launch { handleFailure(raftrCall { repository.userRepository.unFollowUser(userId) }) }
    }

    fun markTooltipViewed(pk: Int?) {
        pk ?: return
        // A null pk returns before launching, and the result of marking is ignored.
        viewModelScope.launch { raftrCall { repository.userRepository.markTooltipViewed(pk) } }
    }

    /** Shows the first unviewed tooltip that is not one of the app's own guided tooltips. */
    fun fetchTooltips(profile: Profile) {
        // Home shows its own discover tooltips.
        val known = TooltipData.values().map { it.pk }.toSet() + HomeViewModel.DiscoverTooltips.values().map { it.id }
        // Takes the first pk not in the known set. For example, unviewed [3, 9] with 3 known gives
        // 9. A null list, or one where every pk is known, returns without a request.
        val pk = profile.unviewedTooltips?.firstOrNull { it !in known } ?: return
        viewModelScope.launch {
            (raftrCall { repository.userRepository.fetchTooltip(pk) } as? RaftrResponse.Success)?.let {
                send(MainState.OnTooltipFetched(it.data))
            }
        }
    }

    fun unsubscribeFromEmail() {
        viewModelScope.launch {
            when (val response = raftrCall { repository.api.unsubscribeFromEmail() }) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> bus.post(UnsubscribeFromEmailSuccessEvent())
                else -> handleError(response)
            }
        }
    }

    // Profiles opened from pushes, notifications and links

    fun getProfileById(userPk: String, messagePk: Int?, pushType: String) {
        viewModelScope.launch {
            // A null messagePk is sent as 0. Unlike getProfile, which sends a state, the success
            // here goes out on the bus.
            when (val response = raftrCall { repository.userRepository.getProfile(userPk) }) {
                is RaftrResponse.Success -> bus.post(GetProfileFromPushSuccessEvent(response.data, pushType, messagePk ?: 0))
                else -> handleFailure(response)
            }
        }
    }

    fun getProfile(userPk: String, event: NotificationClickedEvent) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.userRepository.getProfile(userPk) }) {
                is RaftrResponse.Success -> send(MainState.OnGetProfile(response.data, event))
                else -> handleFailure(response)
            }
        }
    }

    fun createProfileActivityCall(userPk: String) {
        viewModelScope.launch {
            handleLoading(LoadingState.Loading)
            // Every failure kind becomes OnGetProfileError, with an empty message when the
            // response carries none.
            when (val response = raftrCall { repository.userRepository.getProfile(userPk) }) {
                is RaftrResponse.Success -> send(MainState.OnCreateProfileActivityCall(response.data))
                is RaftrResponse.Error -> send(MainState.OnGetProfileError(response.message))
                is RaftrResponse.Pair -> send(MainState.OnGetProfileError(response.message))
                else -> send(MainState.OnGetProfileError(""))
            }
            // Loading is cleared only after the state has been queued.
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun fetchRaftForHelper(raftPk: Int) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.api.getRaft(raftPk) }) {
                is RaftrResponse.Success -> bus.post(FetchLinksRaftSuccessEvent(response.data))
                else -> bus.post(FetchLinksRaftFailedEvent())
            }
        }
    }

    /**
     * The room pk goes to the repository as a String.
     */
    fun fetchRoomForHelper(roomPk: Long) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.messagesRepository.getChatRoom(roomPk.toString()) }) {
                is RaftrResponse.Success -> bus.post(FetchLinksRoomSuccessEvent(response.data))
                else -> bus.post(FetchLinksRoomFailedEvent())
            }
        }
    }

    /** Loads the inviting user ([userPk]) before the invitation sheet is shown. */
    fun fetchProfileForHelper() {
        // userPk is read once, before launching, so a later change does not affect this request. A
        // null pk goes straight to the failure event.
        val pk = userPk
        viewModelScope.launch {
            val response = if (pk != null) raftrCall { repository.userRepository.getProfile(pk) } else null
            if (response is RaftrResponse.Success) {
                // invitedBy is set before the success event, so subscribers can read it when they
                // handle that event.
                invitedBy = response.data
                bus.post(FetchLinksProfileSuccessEvent())
            } else bus.post(FetchLinksProfileFailedEvent())
        }
    }

    // Rafts and channels

    fun joinRaft(raftPk: String) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.api.joinRaft(raftPk) }) {
                is RaftrResponse.Success -> {
                    bus.post(JoinRaftSuccessEvent(response.data))
                    // Reloads the raft list so the joined raft appears in the next OnFetchMyRafts.
                    fetchMyRafts()
                }
                else -> bus.post(JoinRaftFailedEvent())
            }
        }
    }

    fun requestToJoinRaft(raftPk: Int, message: String) {
        viewModelScope.launch {
            handleFailure(raftrCall { repository.api.requestToJoinRaft(raftPk, mapOf("message" to message)) })
            // The overlay is hidden whatever the request result.
            bus.post(ForceHideWaitOverlayEvent())
        }
    }

    fun joinChannel(roomPk: String) {
        viewModelScope.launch {
            when (raftrCall { repository.messagesRepository.joinChannel(roomPk) }) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> bus.post(JoinChannelSuccessEvent())
                else -> bus.post(JoinChannelFailedEvent())
            }
            // Loading is cleared after either event is posted.
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun getChatRoom(roomPk: String, messagePk: Int?) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.messagesRepository.getChatRoom(roomPk) }) {
                is RaftrResponse.Success -> bus.post(RoomReceivedEvent(response.data, messagePk))
                else -> bus.post(RoomFailedEvent())
            }
        }
    }

    fun markConversationAsRead(pk: Int) {
        viewModelScope.launch {
            // The cache is expired even when marking failed, so the next message read goes to the
            // server.
            raftrCall { repository.messagesRepository.markConversationAsRead(pk) }
            repository.messagesRepository.markMessagesCacheExpired()
        }
    }

    /** Badges the home tab while personal messages are unread. */
    fun fetchPersonalUnreadMessagesCount(communityPk: Int) {
        viewModelScope.launch {
            try {
                repository.messagesRepository.getTotalUnreadPersonalMessagesWithCache(communityPk).collect {
                    // Each emitted count sets the badge: 3 unread shows it and 0 hides it.
                    bus.post(HomeBadgeChangeEvent(it > 0))
                }
            } catch (e: Exception) {
                // The badge keeps its last state.
            }
        }
    }

    fun fetchNonMemberRafts() {
        viewModelScope.launch {
            (raftrCall { repository.api.getNonMemberRafts(1) } as? RaftrResponse.Success)?.let {
                // Asks for one raft only, since all that matters is whether count is above 0.
                send(MainState.OnFetchNonMembersRafts(it.data.count > 0))
            }
        }
    }

    fun fetchConnections() {
        viewModelScope.launch {
            try {
                repository.campusAppRepository.fetchConnectionsWithCache().collect {
                    send(MainState.OnAppConnectionsFetched(it))
                }
            } catch (e: Exception) {
                // A failure sends null rather than an empty list.
                send(MainState.OnAppConnectionsFetched(null))
            }
        }
    }

    // Notifications, nudges and alerts

    fun fetchNotificationsCount() {
        viewModelScope.launch {
            try {
                repository.notificationsRepository.getNotificationsCountWithCache().collect {
                    bus.post(GetNotificationsCountSuccessEvent(it))
                }
            } catch (e: Exception) {
                // The failure event carries the exception's message, which may be null.
                bus.post(GetNotificationsCountFailedEvent(e.message))
            }
        }
    }

    /** A raft opened from a notification has read it, so the count is reloaded fresh. */
    fun fetchNotificationsCount(event: OnRaftClicked) {
        // Expiring the cache first makes the next call fetch from the server rather than return
        // the stored count.
        if (event.notificationType != null) repository.notificationsRepository.markNotificationsCountCacheExpired()
        fetchNotificationsCount()
    }

    fun sendNotificationClick(clickUrl: String?) {
        // A null or empty URL sends nothing. The count cache is expired even if the click request
        // fails.
        if (clickUrl.isNullOrEmpty()) return
        viewModelScope.launch {
            raftrCall { repository.notificationsRepository.sendNotificationClick(clickUrl) }
            repository.notificationsRepository.markNotificationsCountCacheExpired()
        }
    }

    /** The nudges of the last fetch. */
    fun getNudges(): List<UserNudge> = nudges

    fun fetchNudges() {
        viewModelScope.launch {
            val response = raftrCall { repository.notificationsRepository.getNudges() }
            // Only a success replaces the list. The state gets the new list or null, never the old
            // list.
            if (response is RaftrResponse.Success) nudges = response.data.result
            send(MainState.OnNudgesFetched(if (response is RaftrResponse.Success) nudges else null))
        }
    }

    /** Marks the nudge read and stops offering it. */
    fun setNudgeAsRead(nudge: UserNudge) {
        // The nudge is dropped locally at once, without waiting for the request, so a failed
        // request still leaves it out until the next fetchNudges.
        nudges = nudges.filterNot(NudgeMatcher(nudge))
        viewModelScope.launch { raftrCall { repository.notificationsRepository.setNudgeAsRead(nudge.pk.toString()) } }
    }

    fun getAlertMessages() {
        viewModelScope.launch {
            (raftrCall { repository.alertMessageRepository.getAlertMessages() } as? RaftrResponse.Success)?.let {
                send(MainState.OnAlertMessagesFetched(it.data.result))
            }
        }
    }

    fun markAlertAsRead(alertMessage: AlertMessage) {
        viewModelScope.launch { raftrCall { repository.alertMessageRepository.markAlertAsRead(alertMessage) } }
    }

    fun sendUserEvent(event: String, raftId: Int? = null, chatroomId: Int? = null) {
        viewModelScope.launch { raftrCall { repository.userEventRepository.sendUserEvent(event, raftId, chatroomId) } }
    }

    fun trackExportToCalendar(event: Event) {
        // Tracks the event's pk and title through Analytics; nothing is sent to MainApi.
        val track = Track("Event Export Calendar")
        track.addProperties("event_id", event.pk)
        track.addProperties("event_title", event.title)
        Analytics.with(RaftrApplication.raftrApplication).track(track)
    }

    // Posts

    /** Reloads a post and hands the fresh copy to the screens. */
    fun getPost(postPk: Int) {
        viewModelScope.launch {
            (raftrCall { repository.api.getPost(postPk.toString()) } as? RaftrResponse.Success)?.let {
                // The cache is written before the state is sent, so a screen reacting to
                // OnPostUpdated finds the fresh post in getUpdated(). A failed fetch does nothing.
                onPostUpdated(it.data)
                send(MainState.OnPostUpdated(it.data))
            }
        }
    }

    /** Records the fresh copy where the feeds look for locally updated posts. */
    fun onPostUpdated(post: Post) {
        // Keyed by pk, so a later copy of the same post replaces the earlier one.
        repository.postsRepository.getUpdated()[post.pk] = post
    }

    /**
     * Copies the four reaction fields onto the given Post in place; caching and sending it is left
     * to the caller.
     */
    fun updateLocalPostWithReactions(post: Post, reactions: Reactions) {
        post.hasDefaultReaction = reactions.hasDefaultReaction
        post.reactions = reactions.reactions
        post.reactionsUserCount = reactions.reactionsUserCount
        post.reactionsGroupCount = reactions.reactionsGroupCount
    }

    fun getPostForNotification(postPk: String, isCheckIn: Boolean, isCheckOut: Boolean, itemId: String?, taskId: String?) {
        viewModelScope.launch {
            // Only whether the fetch succeeds matters; the fetched post is dropped and only the
            // ids go on.
            when (raftrCall { repository.api.getPost(postPk) }) {
                is RaftrResponse.Success ->
                    send(MainState.OnPostFetchedFromNotifications(postPk, isCheckIn, isCheckOut, itemId ?: "", taskId ?: ""))
                else -> send(MainState.OnPostUpdatedForNotificationsFailed)
            }
        }
    }

    fun getPostForNotification(postPk: Int, event: NotificationClickedEvent) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.api.getPost(postPk.toString()) }) {
                is RaftrResponse.Success -> send(MainState.OnPostUpdatedForNotifications(response.data, event))
                else -> send(MainState.OnPostUpdatedForNotificationsFailed)
            }
            // Clears loading after either outcome, which the String overload does not do.
            handleLoading(LoadingState.OnIdle)
        }
    }

    fun bookmarkPost(postPk: String) {
        viewModelScope.launch {
            // On success the post is reloaded with getPost. postPk must be numeric, because toInt
            // throws on any other text.
            if (isDone(raftrCall { repository.api.bookmarkPost(postPk) })) getPost(postPk.toInt())
        }
    }

    fun removeBookmarkPost(postPk: String) {
        viewModelScope.launch {
            if (isDone(raftrCall { repository.api.removeBookmarkPost(postPk) })) getPost(postPk.toInt())
        }
    }

    fun reactToPost(post: Post, emoji: String, callback: (Reactions) -> Unit) {
        viewModelScope.launch { ReactionUpdater(callback, this@MainViewModel, post, emoji).run() }
    }

    fun removePostReaction(post: Post, group: String, callback: (Reactions) -> Unit) {
        viewModelScope.launch {
            (raftrCall { repository.removePostReaction(post, group) } as? RaftrResponse.Success)?.let {
                // The callback runs first, then the post is updated in place, cached and sent. A
                // failed removal does nothing.
                callback(it.data)
                updateLocalPostWithReactions(post, it.data)
                onPostUpdated(post)
                send(MainState.OnPostUpdated(post))
            }
        }
    }

    fun onInterestedClicked(event: InterestedClicked) {
        viewModelScope.launch { InterestedClickHandler(event, this@MainViewModel).run() }
    }

    /** Toggles interest from an event card; [refresh] reloads the post for the other feeds. */
    fun onInterestedCardClicked(event: InterestEventCardClickedEvent, refresh: Boolean) {
        viewModelScope.launch {
            // A post with no interest counts as not interested, so the click marks interest.
            val interested = event.post.interest?.isMyInterest == true
            val response = raftrCall {
                if (interested) repository.unMarkInterest(event.post) else repository.markInterest(event.post)
            }
            if (response is RaftrResponse.Success) {
                bus.post(InterestEventCardSuccessEvent(response.data, event.background, event.view, event.fromMySchedule))
                // The reload uses the pk of the returned post, not the one clicked.
                if (refresh) getPost(response.data.pk)
            } else {
                bus.post(SendInterestFailedEvent())
            }
        }
    }

    fun onShareClicked(event: OnShareClick) {
        // A click without a post sends nothing.
        event.post?.let { send(MainState.OnShare(it)) }
    }

    fun onShareOutsideRaftr(raftName: String?) {
        currentRaftName = raftName
    }

    fun postShortUrl(url: String, post: Post) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.api.postShortUrl(mapOf("url" to url)) }) {
                is RaftrResponse.Success -> bus.post(ShortUrlSuccessEvent(response.data, post))
                is RaftrResponse.Error -> bus.post(ShortUrlFailedEvent(response.message))
                is RaftrResponse.Pair -> bus.post(ShortUrlFailedEvent(response.message))
                else -> bus.post(ShortUrlFailedEvent(null))
            }
        }
    }

    fun fetchExtendedUrl(key: String) {
        viewModelScope.launch {
            (raftrCall { repository.api.getExtendedUrl(key) } as? RaftrResponse.Success)?.let {
                bus.post(FetchExpandedUrlSuccessEvent(it.data))
            }
        }
    }

    /** Remembers which feed row is being deleted; the delete itself waits for confirmation. */
    fun onDeletePost(event: DeletePostClicked) {
        // Only remembers the row; a second click before confirming overwrites it.
        currentAdapter = event.adapter
        currentPosition = event.position
    }

    fun onConfirmPostDelete(event: ConfirmPostDeleteEvent) {
        viewModelScope.launch {
            when (val response = raftrCall { repository.api.deletePost(event.pk) }) {
                is RaftrResponse.Success, RaftrResponse.EmptySuccess -> {
                    // Removes by post from the remembered adapter. A null adapter skips the
                    // removal, but the success state is still sent.
                    currentAdapter?.remove(event.post)
                    send(MainState.OnDeletePostSuccess(event.post))
                }
                is RaftrResponse.Error -> send(MainState.OnDeletePostFailed(response.message))
                is RaftrResponse.Pair -> send(MainState.OnDeletePostFailed(response.message))
                else -> send(MainState.OnDeletePostFailed(""))
            }
        }
    }

    fun removeCrossPost(post: Post) {
        // Uses the post's own raft as the raft to remove; only a failure is reported.
        viewModelScope.launch { handleFailure(raftrCall { repository.api.removeCrossPost(post.pk, post.raft.pk) }) }
    }

    fun removePostFromAdapter() {
        // Removes by position, and -1 does nothing. The position is not reset, so a second call
        // removes whatever row now sits there.
        if (currentPosition >= 0) currentAdapter?.remove(currentPosition)
    }

    fun pinPost(adapter: MutablePostsAdapter, raftPk: String, post: Post) {
        viewModelScope.launch {
            // raftPk must be numeric, since toInt throws otherwise. The body is {post_id,
            // raft_id}.
            val response = raftrCall { repository.api.pinPost(mapOf("post_id" to post.pk, "raft_id" to raftPk.toInt())) }
            if (isDone(response)) {
                // The post is reloaded into the adapter before the success event is posted.
                refreshInAdapter(adapter, post)
                bus.post(PinPostSuccessEvent(post))
            } else {
                bus.post(PinPostFailedEvent())
            }
        }
    }

    fun unpinPost(adapter: MutablePostsAdapter, raftPk: String, post: Post, isPinnedList: Boolean) {
        // The pin is the first one on the post whose raftId equals raftPk as an Int. A non-numeric
        // raftPk or no match gives null, which posts the failure event without any request.
        val pin = post.pins?.firstOrNull { it.raftId == raftPk.toIntOrNull() }?.pk
        viewModelScope.launch {
            val response = if (pin != null) raftrCall { repository.api.unpinPost(pin) } else null
            if (response != null && isDone(response)) {
                // A list of pinned posts loses the row; any other feed just shows it unpinned.
                if (isPinnedList) adapter.remove(post) else refreshInAdapter(adapter, post)
                bus.post(UnPinPostSuccessEvent())
            } else {
                bus.post(PinPostFailedEvent())
            }
        }
    }

    fun postNoteToPinnedPost(adapter: MutablePostsAdapter, post: Post, pinPk: Int, comment: String) {
        viewModelScope.launch {
            // A failed note update posts the same failure event as a failed pin.
            if (isDone(raftrCall { repository.api.updatePinNote(pinPk, mapOf("comment" to comment)) })) {
                refreshInAdapter(adapter, post)
            } else {
                bus.post(PinPostFailedEvent())
            }
        }
    }

    fun removeNoteFromPinnedPost(adapter: MutablePostsAdapter, post: Post, pinPk: Int) {
        viewModelScope.launch {
            // A null comment removes the note, as MainApi documents.
            if (isDone(raftrCall { repository.api.updatePinNote(pinPk, mapOf("comment" to null)) })) {
                refreshInAdapter(adapter, post)
            } else {
                bus.post(PinPostFailedEvent())
            }
        }
    }

    /**
     * A failed reload leaves the adapter row and the cache unchanged and reports nothing.
     */
    private suspend fun refreshInAdapter(adapter: MutablePostsAdapter, post: Post) {
        (raftrCall { repository.api.getPost(post.pk.toString()) } as? RaftrResponse.Success)?.let {
            adapter.updatePost(it.data)
            onPostUpdated(it.data)
            // An events list shows the pin through its presenter.
            if (it.data.event != null) bus.post(UpdateEventPinnedEvent(it.data))
        }
    }

    /** The thumbs events carry no post or reply, so there is nothing to send a vote for. */
    @Suppress("UNUSED_PARAMETER")
    fun thumbsUp(event: ThumbsUp) {}

    @Suppress("UNUSED_PARAMETER")
    fun thumbsDown(event: ThumbsDown) {}

    @Suppress("UNUSED_PARAMETER")
    fun thumbsDelete(event: ThumbsDelete) {}

    // Polls

    /** Uploads the option's picture first, then proposes the option with its URL. */
    fun uploadPullImage(poll: Poll, text: String, image: MultipartBody.Part, raft: Raft?) {
        // The uploaded picture's URL becomes the option's image. A failed upload never proposes
        // the option.
        viewModelScope.launch {
            when (val response = raftrCall { repository.uploadImage(image) }) {
                is RaftrResponse.Success -> voteCustomOption(poll, text, response.data.url, raft)
                else -> bus.post(PollCustomOptionFailedEvent())
            }
        }
    }

    fun voteCustomOption(poll: Poll, text: String, image: String?, raft: Raft?) {
        viewModelScope.launch {
            val response = raftrCall { repository.api.addCustomOption(poll.pk, mapOf("text" to text, "image" to image)) }
            when {
                // A success only hides the overlay; the poll is not reloaded here.
                isDone(response) -> bus.post(ForceHideWaitOverlayEvent())
                // A 409 comes back as a Pair carrying the code and means the option is already
                // pending; any other failure gets the generic event.
                response is RaftrResponse.Pair && response.code == HttpURLConnection.HTTP_CONFLICT -> bus.post(PollCustomDuplicatedEvent())
                else -> bus.post(PollCustomOptionFailedEvent())
            }
        }
    }

    /**
     * Counts a Success with a body and an EmptySuccess alike; EmptySuccess is matched by equality
     * rather than by type.
     */
    private fun isDone(response: RaftrResponse<*>) =
        response is RaftrResponse.Success || response == RaftrResponse.EmptySuccess

    private fun handleFailure(response: RaftrResponse<*>) {
        // Success and EmptySuccess are silent; every other outcome goes to handleError.
        if (!isDone(response)) handleError(response)
    }
}
