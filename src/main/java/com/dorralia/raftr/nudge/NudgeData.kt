package com.dorralia.raftr.nudge

/** The kinds of nudge the app knows, by the title the server gives them. */
enum class NudgeData(val title: String) {
    NOTIFICATIONS("notifications"),
    EVENT_INTEREST("event_interest"),
    EVENT_FEED_TOUR("event_feed_tour"),
    POST_FEED_REACTION("post_feed_reaction"),
    CHAT_SETTINGS("chat_settings"),
    COMMUNITY_SWITCHER("community_switcher"),
    PENDING_DM_INVITE("pending_dm_invite"),
    HOME_ONBOARDING("home_onboarding"),
    PROFILE_ONBOARDING("profile_onboarding"),
    EDIT_PROFILE("edit_profile"),
    ONBOARDING("onboarding")
}
