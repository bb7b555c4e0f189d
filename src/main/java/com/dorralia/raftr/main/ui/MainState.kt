/*
 * The outcomes MainViewModel sends over its unlimited state channel, one subclass each, for
 * MainActivity to handle in handleMainState. The data classes carry what the activity needs for
 * that outcome. The two objects carry nothing because only the outcome matters.
 */
package com.dorralia.raftr.main.ui

import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.campusapp.AppConnection
import com.dorralia.raftr.events.NotificationClickedEvent
import com.dorralia.raftr.importantnudge.model.AlertMessage
import com.dorralia.raftr.nudge.UserNudge

/** What [MainViewModel] reports to [MainActivity], one state per result. */
sealed class MainState {
    /**
     * refreshContent defaults to false; updateProfile sends it as true.
     */
    data class OnUpdatedProfile(val profile: Profile, val refreshContent: Boolean = false) : MainState()
    data class OnFetchMyRafts(val rafts: List<Raft>) : MainState()
    data class OnShare(val post: Post) : MainState()
    data class OnDeletePostSuccess(val post: Post) : MainState()
    data class OnDeletePostFailed(val error: String) : MainState()
    data class OnGetProfileError(val error: String) : MainState()
    data class OnCreateProfileActivityCall(val profile: Profile) : MainState()
    data class OnGetProfile(val profile: Profile, val event: NotificationClickedEvent) : MainState()
    /**
     * Says only whether any raft exists that the user is not in; fetchNonMemberRafts sets it from
     * count > 0.
     */
    data class OnFetchNonMembersRafts(val hasNonMembersRafts: Boolean) : MainState()
    object OnChangeActiveCommunity : MainState()
    data class OnPostUpdated(val post: Post) : MainState()
    data class OnPostUpdatedForNotifications(val post: Post, val event: NotificationClickedEvent) : MainState()
    /**
     * Sent when the post fetch fails in either getPostForNotification overload.
     */
    object OnPostUpdatedForNotificationsFailed : MainState()
    /**
     * A null item or task id arrives here as an empty string.
     */
    data class OnPostFetchedFromNotifications(
        val postId: String,
        val isCheckIn: Boolean,
        val isCheckOut: Boolean,
        val itemId: String,
        val taskId: String
    ) : MainState()
    data class OnTooltipFetched(val tooltip: Tooltip) : MainState()
    /**
     * Null means the fetch failed; an empty list means there are no nudges.
     */
    data class OnNudgesFetched(val nudges: List<UserNudge>?) : MainState()
    data class OnAppConnectionsFetched(val appConnections: List<AppConnection>?) : MainState()
    data class OnAlertMessagesFetched(val alertMessages: List<AlertMessage>) : MainState()
}
