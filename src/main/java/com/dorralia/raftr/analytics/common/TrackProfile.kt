/*
 * Builds analytics events about user profiles: each factory in the companion creates a
 * TrackProfile with one fixed event name, attaches a category through TrackCategory, then adds
 * owner, page, section, widget or badge details and returns the event. Every factory calls
 * addProfileInfo, which copies the acting profile's analytics ID, community, demographic, email
 * and persona onto the event. Any of those that is missing is written as "not available". Where
 * two profiles are passed, the first is the viewer and the second the profile being looked at.
 */
package com.dorralia.raftr.analytics.common

import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.api.entities.Profile

import kotlin.jvm.JvmStatic

class TrackProfile(event: String): Track(event) {

    companion object {
        private const val PROFILE_ANALYTICS_ID = "analyticsId"
        private const val PROFILE_COMMUNITY = "community"
        private const val PROFILE_DEMO = "demo"

        private const val PROFILE_PAGE_NAME = "pageName"
        private const val PROFILE_SECTION = "profile_section"
        private const val PROFILE_SOCIAL = "social"
        private const val PROFILE_PERSONA = "persona_name"
        private const val PROFILE_EMAIL = "email"

        private const val WIDGET = "widget"
        private const val WIDGET_ACTION = "widgetAction"
        const val PROFILE_OWNER = "profileOwner"

        private const val PROFILE_ID_STR = "profileId_str"
        private const val PROFILE_ID = "profileId"
        private const val BADGE_ACTION = "Badge Action"
        private const val BADGE_APP_ACTION = "badgeAppAction"
        private const val BADGE_ID = "badgeID"
        private const val BADGE_TITLE = "badgeTitle"

        private const val PROFILE_WIDGET_ACTION = "Profile Widget Action"
        private const val PROFILE_VIEWED = "Profile Viewed"
        private const val PROFILE_SELF_EDIT = "Profile Self Edit"
        private const val PROFILE_EDITED = "Profile Edited"
        private const val PROFILE_FRIEND_REFERRED = "Profile Friend Referred"
        private const val SECTION_OPENED = "Profile Section Opened"
        private const val SECTION_CLOSED = "Profile Section Closed"
        private const val SOCIAL_OPENED = "Profile Social Opened"

        /**
         * PROFILE_SELF is not used by these factories; PROFILE_OTHER prefixes the page name in
         * onProfileViewed.
         */
        const val PROFILE_SELF = "Profile Self"
        const val PROFILE_OTHER = "Profile Other"
        const val PROFILE_EDIT = "profileEdit"
        /**
         * SELF and OTHER are the values written under the profileOwner key: compared from two
         * profiles in the section and social events, fixed to SELF in onWidgetOpen and
         * onProfileEdited.
         */
        const val SELF = "SELF"
        const val OTHER = "OTHER"

        const val SYSTEM_OPEN = "SYSTEM_OPEN"
        const val SYSTEM_REFRESH = "SYSTEM_REFRESH"
        const val SYSTEM_LOGIN = "SYSTEM_LOGIN"

        const val OPEN = "OPEN"

        const val RAFTS= "RAFTS"
        const val RAFT_COUNT = "RAFT_COUNT"

        const val FOLLOWERS_FOLLOWING = "FOLLOWERS_FOLLOWING"
        const val FOLLOWER_COUNT = "FOLLOWER_COUNT"
        const val FOLLOWING_COUNT = "FOLLOWING_COUNT"

        const val EXPLORE = "EXPLORE"
        const val INFO = "INFO"

        const val COURSE_ANNOUNCEMENTS = "COURSE_ANNOUNCEMENTS"
        const val COURSE_ASSIGNMENTS = "COURSE_ASSIGNMENTS"
        const val COURSE_GRADES = "COURSE_GRADES"
        const val ACADEMIC = "ACADEMIC"
        const val FINANCE = "FINANCE"

        const val MAKE_VISIBLE = "MAKE_VISIBLE"
        const val MAKE_HIDDEN = "MAKE_HIDDEN"

        const val EXPORT = "EXPORT"
        const val EMAIL_COPY = "EMAIL_COPY"
        const val EVENT_EXPORT = "EVENT_EXPORT"
        const val EMAIL_OPEN = "EMAIL_OPEN"
        const val EVENT_SCHEDULE = "EVENT_SCHEDULE"

        const val DETAILS = "DETAILS"
        const val COURSES = "COURSES"
        const val ADVISE_PERSON = "ADVISE_PERSON"
        const val ADVISE_EVENT = "ADVISE_EVENT"

        /**
         * Badge ID and title are optional and are only attached when non-null, so a call with
         * neither carries just the owner and badge action beyond the profile info.
         */
        @JvmStatic
        fun onBadgeAction(profile: Profile, profileOwner: String, badgeAction: String, badgeId: String? = null, badgeTitle: String? = null): TrackProfile {
            val track = TrackProfile(BADGE_ACTION)
            addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            track.addProperties(PROFILE_OWNER, profileOwner)
            track.addProperties(BADGE_APP_ACTION, badgeAction)
            badgeId?.let { track.addProperties(BADGE_ID, it) }
            badgeTitle?.let { track.addProperties(BADGE_TITLE, it) }

            return track
        }

        /**
         * Widget events always record the owner as SELF rather than comparing the profile against
         * another one.
         */
        fun onWidgetOpen(profile: Profile, widget: String, widgetAction: String): TrackProfile {
            val track = TrackProfile(PROFILE_WIDGET_ACTION)
            TrackCategory.addAccountCategory(track)
            track.addProperties("category", "Interactions")
            track.addProperties(PROFILE_OWNER, SELF)
            addProfileInfo(track, profile)
            track.addProperties(WIDGET, widget)
            track.addProperties(WIDGET_ACTION, widgetAction)
            return track
        }

        /**
         * The page name always uses the PROFILE_OTHER prefix plus the profile's pk, whatever
         * profileOwner says; for example pk 42 gives "Profile Other 42".
         */
        @JvmStatic
        fun onProfileViewed(profile: Profile, profileOwner: String): TrackProfile {
            val track = TrackProfile(PROFILE_VIEWED)
            addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            track.addProperties(PROFILE_PAGE_NAME, "$PROFILE_OTHER ${profile.pk}")
            track.addProperties(PROFILE_OWNER, profileOwner)
            return track
        }

        /**
         * Owner is fixed to SELF and the page name to the self-edit page, since this event
         * describes editing one's own profile.
         */
        @JvmStatic
        fun onProfileEdited(profile: Profile): TrackProfile {
            val track = TrackProfile(PROFILE_EDITED)
            addProfileInfo(track, profile)
            TrackCategory.addAccountCategory(track)
            track.addProperties(PROFILE_PAGE_NAME, PROFILE_SELF_EDIT)
            track.addProperties(PROFILE_OWNER, SELF)
            return track
        }

        /**
         * Unlike the edit event, no profileOwner property is added, though the page name is still
         * the self-edit page.
         */
        @JvmStatic
        fun onProfileFriendReferred(profile: Profile): TrackProfile {
            val track = TrackProfile(PROFILE_FRIEND_REFERRED)
            addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            track.addProperties(PROFILE_PAGE_NAME, PROFILE_SELF_EDIT)
            return track
        }

        fun onSectionOpened(profile: Profile, otherProfile: Profile, section: String?): TrackProfile {
            val track = TrackProfile(SECTION_OPENED)
            TrackCategory.addAccountCategory(track)
            track.addProperties("category", "Interactions")
            // Owner is SELF when both analytics IDs are equal, including when both are null, since
            // Kotlin's != treats two nulls as equal; for example "a1" against "b2" gives OTHER.
            track.addProperties(PROFILE_OWNER, if (profile.analyticsId != otherProfile.analyticsId) OTHER else SELF)
            addProfileInfo(track,profile)
            // Written after addProfileInfo, which has already put the viewer's own analytics ID
            // under the same profileId key; this line carries the viewed profile's ID.
            track.addProperties(PROFILE_ID, otherProfile.analyticsId ?: "not available")
            // section is nullable here and passed through as-is, unlike onSectionClosed, whose
            // section cannot be null.
            track.addProperties(PROFILE_SECTION, section)
            return track
        }

        /**
         * Same steps as onSectionOpened under the closed event name.
         */
        fun onSectionClosed(profile: Profile, otherProfile: Profile, section: String): TrackProfile {
            val track = TrackProfile(SECTION_CLOSED)
            TrackCategory.addAccountCategory(track)
            track.addProperties("category", "Interactions")
            track.addProperties(PROFILE_OWNER, if (profile.analyticsId != otherProfile.analyticsId) OTHER else SELF)
            addProfileInfo(track,profile)
            track.addProperties(PROFILE_ID, otherProfile.analyticsId ?: "not available")
            track.addProperties(PROFILE_SECTION, section)
            return track
        }

        /**
         * Owner follows the same rule as the section events with the test reversed, so equal IDs,
         * or two nulls, still give SELF; a null pageName or social becomes "not available".
         */
        @JvmStatic
        fun onSocialOpened(profile: Profile, otherProfile: Profile, social: String?, pageName: String?): TrackProfile {
            val track = TrackProfile(SOCIAL_OPENED)
            TrackCategory.addAccountCategory(track)
            track.addProperties("category", "Interactions")
            track.addProperties(PROFILE_PAGE_NAME, pageName ?: "not available")
            addProfileInfo(track, profile)
            track.addProperties(PROFILE_ID, otherProfile.analyticsId ?: "not available")
            track.addProperties(PROFILE_SOCIAL, social ?: "not available")
            track.addProperties(PROFILE_OWNER, if (profile.analyticsId == otherProfile.analyticsId) SELF else OTHER)
            return track
        }

        /**
         * A null profile adds nothing. The analytics ID is written under three property keys and
         * once through addParam, community and demographic through both calls, and email and
         * persona only through addParam.
         */
        fun addProfileInfo(trackInput: Track, profile: Profile?) {
            profile?.let {
                trackInput.addProperties(PROFILE_ID, it.analyticsId ?: "not available")
                trackInput.addProperties(PROFILE_ID_STR, it.analyticsId ?: "not available")
                trackInput.addProperties(PROFILE_ANALYTICS_ID, it.analyticsId ?: "not available")
                // Demographic is reached through the active community, so a profile without one
                // reports "not available" for both community and demographic.
                trackInput.addProperties(PROFILE_COMMUNITY, it.activeCommunity?.name ?: "not available")
                trackInput.addProperties(PROFILE_DEMO, it.activeCommunity?.demographic?.name ?: "not available")
                trackInput.addParam(PROFILE_ANALYTICS_ID, it.analyticsId ?: "not available")
                trackInput.addParam(PROFILE_COMMUNITY, it.activeCommunity?.name ?: "not available")
                trackInput.addParam(PROFILE_DEMO, it.activeCommunity?.demographic?.name ?: "not available")
                trackInput.addParam(PROFILE_EMAIL, it.email ?: "not available")
                trackInput.addParam(PROFILE_PERSONA, it.persona?.name ?: "not available")
            }
        }
    }
}
