/*
 * Changing a constant's string changes what the backend receives; renaming the constant itself
 * does not.
 */
package com.dorralia.raftr.userevent.model

/** The milestones sent as [UserEvent.event]. */
enum class UserEvents(val event: String) {
    NOTIFICATION_RECEIVED("notification_received"),
    EVENT_FEED_VIEWED("event_feed_viewed"),
    EVENT_FEED_TOUR_COMPLETED("event_feed_tour_completed"),
    EVENT_INTERESTED("event_interested"),
    HOME_ONBOARDING_COMPLETED("home_onboarding_completed"),
    PROFILE_EDITED("profile_edited"),
    PROFILE_ONBOARDING_COMPLETED("profile_onboarding_completed")
}
