/*
 * The states the home view model sends through its unlimited channel to the home screen, one value
 * per event, such as content, a tooltip, a counter or a user event.
 */
package com.dorralia.raftr.home.ui

import com.dorralia.raftr.api.entities.Tooltip
import com.dorralia.raftr.api.entities.WildcardEntity
import com.dorralia.raftr.userevent.model.UserEvent

sealed class HomeState {
    object OnIdle : HomeState()
    data class OnTimelyContentReceived(val content: List<WildcardEntity>) : HomeState()
    data class OnTooltipReceived(val tooltip: Tooltip) : HomeState()
    data class OnDiscoverTooltipReceived(val tooltip: Tooltip) : HomeState()
    /**
     * Sent when no discover tooltip is left unviewed.
     */
    object OnJoinMoreRafts : HomeState()
    data class NotificationsCountReceived(val count: Int) : HomeState()
    data class PendingInvitesReceived(val hasPendingInvites: Boolean) : HomeState()
    data class OnUserEventReceived(val userEvent: UserEvent) : HomeState()
}
