/*
 * The outcomes the event view model sends to the event screen, one for each finished request or
 * check-in.
 */
package com.dorralia.raftr.isolatedview

import com.dorralia.raftr.api.entities.Profile

sealed class EventViewState {
    data class OnCheckedInMembersReceived(val count: Int) : EventViewState()
    data class OnCheckedOutMembersCountReceived(val count: Int) : EventViewState()
    data class OnMyCheckInReceived(val profile: Profile) : EventViewState()
    /**
     * Sent when fetching the user's own check-in fails.
     */
    object OnFetchMyCheckInFailed : EventViewState()
    /** The user's own check-in or check-out just completed. */
    data class OnSelfCheckInReceived(val profile: Profile) : EventViewState()
    object OnRegisteredToEvent : EventViewState()
    object OnUnregisteredFromEvent : EventViewState()
    object OnEventFeedbackSent : EventViewState()
}
