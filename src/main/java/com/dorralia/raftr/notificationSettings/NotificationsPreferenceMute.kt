package com.dorralia.raftr.notificationSettings

import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.utils.isMuted

/** True once the preference's mute has run out: its mutedUntil is no longer in the future. */
fun isMuteExpired(preference: NotificationsPreference): Boolean = !preference.mutedUntil.isMuted()
