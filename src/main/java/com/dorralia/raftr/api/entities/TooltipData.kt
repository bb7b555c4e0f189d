package com.dorralia.raftr.api.entities

/** The tooltips the app knows, by their backend pk and shortname. */
enum class TooltipData(val pk: Int, val shortname: String) {
    ONBOARDING(1, "onboarding"),
    EXPLORE(2, "explore"),
    RAFT_COMPOSER(3, "raft_composer"),
    CHANNEL_COMPOSER(4, "channel_composer"),
    CHAT_NUDGE(5, "chat_nudge"),
    NOTIFICATION_TUTORIAL(6, "notification_tutorial"),
    YOUR_NOTIFICATIONS(7, "your_notifications"),
    DELIVERY_SETTINGS(8, "delivery_settings")
}
