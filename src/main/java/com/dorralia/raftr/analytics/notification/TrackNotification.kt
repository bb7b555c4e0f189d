/*
 * Builds notification events. build writes the preference pk and name only when a preference is
 * given, then the extra pairs, the profile keys, room keys when a room is given, and the
 * interactions category last. Mute and unmute events share two event names and are told apart by
 * the target key: DM, RAFT or CHAT_ROOM.
 */
package com.dorralia.raftr.analytics.notification

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRoom
import com.dorralia.raftr.api.entities.NotificationsPreference
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room

/**
 * Notification events: mutes, settings changes, read marks and opened pushes. Some screens name
 * the arguments differently; the overloads taking [Any] or [Number] serve those names.
 */
class TrackNotification(event: String) : Track(event) {
    companion object {
        private fun build(event: String, profile: Profile?, preference: NotificationsPreference? = null, room: Room? = null, properties: Array<Pair<String, Any?>> = emptyArray()) =
            TrackNotification(event).apply {
                preference?.let {
                    addProperties("preferenceId", it.pk)
                    addProperties("preferenceName", it.name)
                }
                properties.forEach { addProperties(it.first, it.second) }
                TrackProfile.addProfileInfo(this, profile)
                room?.let { TrackRoom.addRoomInfo(this, it) }
                TrackCategory.addInteractionsCategory(this)
            }

        @JvmStatic fun onMuteDM(profile: Profile?) = build("Notifications Muted", profile, properties = arrayOf("target" to "DM"))
        @JvmStatic fun onUnMuteDM(profile: Profile?) = build("Notifications Unmuted", profile, properties = arrayOf("target" to "DM"))
        @JvmStatic fun onMuteRaft(profile: Profile?, notificationPreference: NotificationsPreference?) = build("Notifications Muted", profile, notificationPreference, properties = arrayOf("target" to "RAFT"))
        @JvmStatic fun onUnMuteRaft(profile: Profile?, notificationPreference: NotificationsPreference?) = build("Notifications Unmuted", profile, notificationPreference, properties = arrayOf("target" to "RAFT"))
        @JvmStatic fun onMuteChatRoom(profile: Profile?, notificationPreference: NotificationsPreference?, room: Room?) = build("Notifications Muted", profile, notificationPreference, room, arrayOf("target" to "CHAT_ROOM"))
        /**
         * A profile that is not a Profile becomes null. The cast result is typed Profile?, so the
         * call goes to the Profile overload rather than back to this one.
         */
        @JvmStatic fun onMuteChatRoom(profile: Any?, notificationPreference: NotificationsPreference?, room: Room?) = onMuteChatRoom(profile as? Profile, notificationPreference, room)
        @JvmStatic fun onUnMuteChatRoom(profile: Profile?, notificationPreference: NotificationsPreference?, room: Room?) = build("Notifications Unmuted", profile, notificationPreference, room, arrayOf("target" to "CHAT_ROOM"))
        @JvmStatic fun onNotificationReadStatusUpdated(profile: Profile?, notificationType: String?, contentType: String?) = build("Notification Read Status Updated", profile, properties = arrayOf("notificationType" to notificationType, "contentType" to contentType))
        /**
         * value holds the new setting as an Int, stored after the preference keys.
         */
        @JvmStatic fun onNotificationSettingsUpdated(profile: Profile?, preference: NotificationsPreference?, value: Int) = build("Notification Settings Updated", profile, preference, properties = arrayOf("value" to value))
        /**
         * Applies the same cast as onMuteChatRoom; with Profile? and Int arguments the call
         * resolves to the overload above.
         */
        @JvmStatic fun onNotificationSettingsUpdated(profile: Any?, notificationPreference: NotificationsPreference?, notificationType: Int) = onNotificationSettingsUpdated(profile as? Profile, notificationPreference, notificationType)
        /**
         * toInt truncates toward zero, so 2.7 records 2. A call with a Profile and an Int selects
         * the first overload instead, because it is more specific.
         */
        @JvmStatic fun onNotificationSettingsUpdated(loggedProfile: Profile?, notificationsPreference: NotificationsPreference?, newValue: Number) = onNotificationSettingsUpdated(loggedProfile, notificationsPreference, newValue.toInt())
        /**
         * Gets the content category after the interactions category, so both categories are
         * applied.
         */
        @JvmStatic fun onNotificationSettingsViewed(profile: Profile?, screen: String) = build("Notification Settings Viewed", profile, properties = arrayOf("screen" to screen)).also { TrackCategory.addContentCategory(it) }
        /**
         * Adds the navigation category after the interactions category in the same way.
         */
        @JvmStatic fun onPushNotificationOpened(profile: Profile?) = build("Push Notification Opened", profile).also { TrackCategory.addNavigationCategory(it) }
    }
}
