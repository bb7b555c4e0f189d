/*
 * Defines the states that the notification settings view model posts through its LiveData. Idle is
 * the starting value and the value setIdle restores. Each other state carries the result of one
 * kind of request. The paged list states also carry whether another page can be loaded.
 */
package com.dorralia.raftr.notificationSettings

import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.PreferencesCategory
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.RaftPreference
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.RoomPreference
import com.dorralia.raftr.api.entities.Tooltip

/**
 * States of the notification settings screens. Not sealed: each screen handles only the states
 * it asked for, in a non-exhaustive `when`.
 */
abstract class NotificationSettingsState {
    /**
     * The initial state, and the state a screen sets after it has handled a result so the result
     * is not handled twice.
     */
    object Idle : NotificationSettingsState()
    class OnCategoriesReceived(val categories: List<PreferencesCategory>) : NotificationSettingsState()
    class OnCategoryReceived(val category: PreferencesCategory) : NotificationSettingsState()
    /**
     * Keeps the category with its preferences, since the request only sent the category's pk.
     */
    class OnPreferenceReceived(
        val category: PreferencesCategory,
        val preferences: List<NotificationsPreference>
    ) : NotificationSettingsState()
    /**
     * Carries no data; it serves both a plain edit and a mute.
     */
    object OnEditPreferenceSuccess : NotificationSettingsState()
    class OnYourNotificationsTooltipReceived(val tooltip: Tooltip) : NotificationSettingsState()
    class OnDeliverySettingsTooltipReceived(val tooltip: Tooltip) : NotificationSettingsState()
    class OnUpdatedProfile(val profile: Profile) : NotificationSettingsState()
    /**
     * The rafts of one page only; the screen appends them. hasMore mirrors whether the server gave
     * a next link.
     */
    class OnCustomRaftsReceived(val rafts: List<RaftPreference>, val hasMore: Boolean) : NotificationSettingsState()
    class OnCustomChannelsReceived(val rooms: List<RoomPreference>, val hasMore: Boolean) : NotificationSettingsState()
    class OnCustomPMGsReceived(val rooms: List<RoomPreference>, val hasMore: Boolean) : NotificationSettingsState()
    class OnMutedDMsReceived(val profiles: List<Profile>, val hasMore: Boolean) : NotificationSettingsState()
    /**
     * The raft fetched fresh, paired with the preference taken from the RaftPreference the user
     * tapped.
     */
    class OnRaftReceived(val raft: Raft, val preference: NotificationsPreference) : NotificationSettingsState()
    class OnChatRoomReceived(val room: Room) : NotificationSettingsState()
}
