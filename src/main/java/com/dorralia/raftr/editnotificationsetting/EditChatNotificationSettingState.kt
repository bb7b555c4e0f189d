package com.dorralia.raftr.editnotificationsetting

import com.dorralia.raftr.api.entities.NotificationsPreference

/** States of the channel and raft notification editors. */
sealed class EditChatNotificationSettingState {
    object OnIdle : EditChatNotificationSettingState()
    class OnEditPreferenceSuccess(val preference: NotificationsPreference) : EditChatNotificationSettingState()
}
