/*
 * Builds analytics track objects for event-related screens and actions, one static factory per
 * action. Each factory creates a TrackEvents or TrackChat named by a private constant and sets a
 * page name. It then passes that same track to shared helpers (TrackProfile, TrackCategory,
 * TrackPost, TrackEvent, TrackRaft, TrackRoom), which append properties before the track is
 * returned to the caller. Where a factory accepts room or raft arguments, they replace the post's
 * own raft and chatroom; otherwise the post's are used. Nothing here sends the track, so the
 * caller must dispatch the returned object.
 */
package com.dorralia.raftr.analytics.events

import android.content.Context
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.chat.TrackChat
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackComment
import com.dorralia.raftr.analytics.common.TrackEvent
import com.dorralia.raftr.analytics.common.TrackMessageDetail
import com.dorralia.raftr.analytics.common.TrackPost
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.analytics.common.TrackRoom
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import java.util.ArrayList

/**
 * Only forwards the event name to Track; all behaviour lives in the companion factories below.
 */
class TrackEvents(
    event: String?
) :
    Track(event) {

    companion object {

        // onEventsPageViewed
        private const val EVENT_EVENTS_PAGE_VIEWED = "Events Page Viewed"
        /**
         * Public values a caller can pass as eventFeedFilter to onEventsPageViewed; that method
         * itself records any string it receives.
         */
        const val EVENT_FEED_MY_SCHEDULE: String = "SCHEDULE"
        const val EVENT_FEED_MY_RAFTS: String = "MY_RAFTS"
        const val EVENT_FEED_COMMUNITY: String = "COMMUNITY"
        /**
         * Property key written only when a non-null filter is given.
         */
        private const val EVENT_FEED_FILTER = "eventFeedFilter"

        // onEventViewed
        private const val EVENT_VIEWED = "Event Viewed"
        /**
         * Public page-name values; the Isolated one is also the fallback in onEventViewed and
         * onEventEditOpen and the fixed page name in onEventEditSaved.
         */
        const val EVENT_PAGE_NAME_EVENT_CREATE = "Event Create"
        const val EVENT_PAGE_NAME_EVENT_ISOLATED = "Event Isolated"

        // onEventCommented
        private const val EVENT_COMMENTED = "Event Commented"

        // onEventShared
        private const val EVENT_SHARED = "Event Shared"

        // onEventInterested
        private const val EVENT_INTERESTED = "Event Interested"

        // onEventCreated
        private const val EVENT_CREATED = "Event Created"
        /**
         * Key written by onEventCreated only when createContext is neither null nor empty.
         */
        private const val EVENT_CREATE_CONTEXT = "createContext"

        // onEventCheckIn
        private const val EVENT_CHECK_IN = "Event Checkin"
        /**
         * The check-in factory picks between this name and EVENT_CHECK_IN by comparing
         * checkInType.
         */
        private const val EVENT_CHECK_IN_ADMIN = "Event Checkin Admin"
        /**
         * Records the raw checkInType string alongside whichever event name was chosen.
         */
        private const val CHECKIN_TYPE = "checkinType"

        // onEventExportCalendar
        private const val EVENT_EXPORT_CALENDAR = "Event Export Calendar"

        // onAdminEventAction
        private const val EVENT_ADMIN_EVENT_ACTION = "Admin Event Action"

        // onAdminPostAction
        private const val EVENT_ADMIN_POST_ACTION = "Admin Post Action"

        // onEventDetailOpened
        private const val EVENT_DETAIL_OPENED = "Event Detail Opened"
        /**
         * Key used only by onEventDetailOpened, and only when postDetail is non-null.
         */
        private const val POST_DETAIL = "postDetail"

        // onEventCommentReactionsViewed
        private const val EVENT_COMMENT_REACTIONS_VIEWED = "Event Comment Reactions Viewed"

        // onEventCommentReacted
        private const val EVENT_COMMENT_REACTED = "Event Comment Reacted"

        /**
         * Property key for the screen name; every factory in this companion writes it, some from a
         * parameter and some from a fixed constant.
         */
        private const val EVENT_PAGE_NAME = "pageName"

        // onEventEditOpen
        private const val EVENT_EDIT_OPEN = "Event Edit Opened"

        // onEventEditSaved
        private const val EVENT_EDIT_SAVED = "Event Edit Saved"

        const val VIDEO_CONFERENCE = "VIDEO_CONFERENCE"
        const val LOCATION = "LOCATION"
        const val TICKETING_LINK = "TICKETING_LINK"

        /**
         * Track the discover page of Events.
         * */
        @JvmStatic
        fun onEventsPageViewed(profile: Profile, eventFeedFilter: String? = null): TrackChat {
            // Returns a TrackChat rather than a TrackEvents, so callers get a different type here
            // than from most factories.
            val track = TrackChat(EVENT_EVENTS_PAGE_VIEWED)
            // The page-name value is the event name itself, so both read "Events Page Viewed".
            track.addProperties(EVENT_PAGE_NAME, EVENT_EVENTS_PAGE_VIEWED)
            // Only null skips the filter; an empty string is still recorded.
            eventFeedFilter?.let { track.addProperties(EVENT_FEED_FILTER, eventFeedFilter) }
            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addContentCategory(track)
            return track
        }

        /**
         * Track when an event is created.
         * */
        @JvmStatic
        fun onEventCreated(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String,
            createContext: String? = null
        ): TrackEvents {
            // Profile, category, post and event info come first, and optional context and
            // raft/room info follow, all on the one track.
            val track = TrackEvents(EVENT_CREATED)
            track.addProperties(EVENT_PAGE_NAME, pageName)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addContentCategory(track)

            TrackPost.addPostInfo(track, post)
            // Both null and "" skip the key, so an empty context never appears as a blank
            // property.
            if (createContext.isNullOrEmpty().not()) {
                track.addProperties(EVENT_CREATE_CONTEXT, createContext)
            }
            // Event info is added only when the post carries an event; a post with none still
            // produces the track without it.
            post.event?.let { TrackEvent.addEventInfo(track, it) }
            // the given raft and room take precedence over the post's own
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            // Topic and integration info come from the post alone, whatever room or raft was
            // passed.
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track when a user views an event.
         *
         * @param pageName - Falls back to [EVENT_PAGE_NAME_EVENT_ISOLATED] when null or empty.
         * */
        @JvmStatic
        fun onEventViewed(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String? = null
        ): TrackEvents {
            val track = TrackEvents(EVENT_VIEWED)
            // Null or empty pageName records "Event Isolated"; for example, pageName "Feed" is
            // kept as "Feed", while "" becomes "Event Isolated".
            track.addProperties(
                EVENT_PAGE_NAME,
                if (pageName.isNullOrEmpty()) EVENT_PAGE_NAME_EVENT_ISOLATED else pageName
            )

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addContentCategory(track)

            TrackPost.addPostInfo(track, post)
            TrackProfile.addProfileInfo(track, profile)

            post.event?.let { TrackEvent.addEventInfo(track, it) }
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)
            return track
        }

        /**
         * Track when a user comments on an event
         * */
        @JvmStatic
        fun onEventCommented(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String,
            postReply: PostReply
        ): TrackEvents {
            // Unlike most factories, this one never calls TrackPost.addPostInfo; only the post
            // fields set below are recorded.
            val track = TrackEvents(EVENT_COMMENTED)
            track.addProperties(EVENT_PAGE_NAME, pageName)

            // Uses the interactions category, where the view and page factories use the content
            // category.
            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            post.event?.let { TrackEvent.addEventInfo(track, it) }
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            track.addProperties("agc", post.isAutoGenerated)
            track.addProperties("postId", post.pk)
            // the written text for a comment
            track.addProperties("commentText", postReply.text)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track when an event is shared.
         * */
        @JvmStatic
        fun onEventShared(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String
        ): TrackChat {
            // Returns a TrackChat, like onEventsPageViewed and the two admin factories.
            val track = TrackChat(EVENT_SHARED)
            track.addProperties(EVENT_PAGE_NAME, pageName)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            TrackPost.addPostInfo(track, post)

            post.event?.let { TrackEvent.addEventInfo(track, it) }
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track when a user "interests" an event
         * */
        @JvmStatic
        fun onEventInterested(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String
        ): TrackEvents {
            // Follows the same sequence as onEventShared, differing only in event name and return
            // type.
            val track = TrackEvents(EVENT_INTERESTED)
            track.addProperties(EVENT_PAGE_NAME, pageName)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            TrackPost.addPostInfo(track, post)

            post.event?.let { TrackEvent.addEventInfo(track, it) }
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track when a user checks into an event
         * @param pageName name of the screen
         * @param checkInType - Either user or admin
         * */
        @JvmStatic
        fun onEventCheckIn(
            profile: Profile,
            post: Post,
            pageName: String,
            checkInType: String
        ): TrackEvents {
            // The comparison is an exact string match against Admin's toString(). For example, a
            // value equal to that string yields "Event Checkin Admin", and any other value,
            // including an unexpected one, yields "Event Checkin".
            val track: TrackEvents
            // admin check-ins are tracked under their own event name
            if (checkInType != Event.CheckInMethod.Admin.toString()) {
                track = TrackEvents(EVENT_CHECK_IN)
            } else {
                track = TrackEvents(EVENT_CHECK_IN_ADMIN)
            }
            // The raw type is stored in both branches, so the admin case is visible both in the
            // event name and in this property.
            track.addProperties(CHECKIN_TYPE, checkInType)
            track.addProperties(EVENT_PAGE_NAME, pageName)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            TrackPost.addPostInfo(track, post)

            post.event?.let { TrackEvent.addEventInfo(track, it) }

            // This factory takes no room or raft arguments, so the post's own raft and chatroom
            // are always used.
            TrackRaft.addRaftInfo(track, post.raft)
            TrackRoom.addRoomInfo(track, post.chatroom)

            track.addProperties("agc", post.isAutoGenerated)
            track.addProperties("postId", post.pk)
            track.addProperties("platform", "ANDROID")

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track when a user click Load in Calendar
         * */
        @JvmStatic
        fun onEventExportCalendar(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String
        ): TrackEvents {
            // Same sequence as onEventInterested under the calendar-export event name.
            val track = TrackEvents(EVENT_EXPORT_CALENDAR)
            track.addProperties(EVENT_PAGE_NAME, pageName)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            TrackPost.addPostInfo(track, post)

            post.event?.let { TrackEvent.addEventInfo(track, it) }
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track an administrator action on an event
         * */
        @JvmStatic
        fun onAdminEventAction(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null
        ): TrackChat {
            val track = TrackChat(EVENT_ADMIN_EVENT_ACTION)
            // The page name is fixed to the "Event Created" string rather than taken from a
            // parameter.
            track.addProperties(EVENT_PAGE_NAME, EVENT_CREATED)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            // This factory adds event info but no TrackPost.addPostInfo; onAdminPostAction below
            // does the reverse.
            post.event?.let { TrackEvent.addEventInfo(track, it) }
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track an administrator action on a post
         * */
        @JvmStatic
        fun onAdminPostAction(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null
        ): TrackChat {
            val track = TrackChat(EVENT_ADMIN_POST_ACTION)
            // Shares the fixed "Event Created" page name with onAdminEventAction.
            track.addProperties(EVENT_PAGE_NAME, EVENT_CREATED)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            // Post info is added, but event info is not, even when the post has an event.
            TrackPost.addPostInfo(track, post)

            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * Track when the detail of an event is opened
         * */
        @JvmStatic
        fun onEventDetailOpened(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            postDetail: String? = null
        ): TrackEvents {
            val track = TrackEvents(EVENT_DETAIL_OPENED)
            // The page name is again the fixed "Event Created" string, not a caller-supplied
            // screen.
            track.addProperties(EVENT_PAGE_NAME, EVENT_CREATED)

            TrackCategory.addContentCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            TrackPost.addPostInfo(track, post)

            // Passes post.event without the null guard used in most factories, so a post without
            // an event reaches addEventInfo as null and the outcome rests on that helper.
            TrackEvent.addEventInfo(track, post.event)
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            /** track point attached to the Event Detail Opened only*/
            postDetail?.let { track.addProperties(POST_DETAIL, it) }

            return track
        }

        /**
         * Track when the reactions on a comment are viewed
         * */
        @JvmStatic
        fun onEventCommentReactionsViewed(
            profile: Profile,
            post: Post,
            postReply: PostReply,
            pageName: String,
            context: Context
        ): TrackEvents {
            // Raft and room always come from the post, because this factory takes no room or raft
            // arguments.
            val track = TrackEvents(EVENT_COMMENT_REACTIONS_VIEWED)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            TrackRaft.addRaftInfo(track, post.raft)
            TrackRoom.addRoomInfo(track, post.chatroom)

            // Event info is added without a null guard; comment info needs the Android Context
            // passed by the caller.
            TrackEvent.addEventInfo(track, post.event)
            TrackPost.addPostInfo(track, post)
            TrackComment.addCommentInfo(track, postReply, context)

            // The page name is added last here, after all helper properties, unlike the factories
            // that set it first.
            track.addProperties(EVENT_PAGE_NAME, pageName)

            return track
        }

        /**
         * Track when a reaction is used on a comment
         * */
        @JvmStatic
        fun onEventCommentReacted(
            profile: Profile,
            post: Post,
            postReply: PostReply,
            reaction: String,
            pageName: String,
            context: Context
        ): TrackEvents {
            // Same steps as onEventCommentReactionsViewed, plus the chosen reaction.
            val track = TrackEvents(EVENT_COMMENT_REACTED)

            TrackCategory.addInteractionsCategory(track)
            TrackProfile.addProfileInfo(track, profile)

            TrackRaft.addRaftInfo(track, post.raft)
            TrackRoom.addRoomInfo(track, post.chatroom)

            TrackEvent.addEventInfo(track, post.event)
            TrackPost.addPostInfo(track, post)
            TrackComment.addCommentInfo(track, postReply, context)

            track.addProperties(EVENT_PAGE_NAME, pageName)
            // The reaction string is recorded through TrackMessageDetail, the helper named for
            // message details.
            TrackMessageDetail.addReaction(track, reaction)

            return track
        }

        /**
         * Track when admin opens edit functionality
         * */
        @JvmStatic
        fun onEventEditOpen(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String? = null
        ): TrackEvents {
            val track = TrackEvents(EVENT_EDIT_OPEN)
            // Same fallback as onEventViewed: a null or empty pageName records "Event Isolated".
            track.addProperties(
                EVENT_PAGE_NAME,
                if (pageName.isNullOrEmpty()) EVENT_PAGE_NAME_EVENT_ISOLATED else pageName
            )

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addContentCategory(track)

            TrackPost.addPostInfo(track, post)
            TrackProfile.addProfileInfo(track, profile)

            // Event info is added only when present; a room or raft argument, if given, replaces
            // the post's own.
            post.event?.let { TrackEvent.addEventInfo(track, it) }
            TrackRaft.addRaftInfo(track, raft ?: post.raft)
            TrackRoom.addRoomInfo(track, room ?: post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)
            return track
        }

        /**
         * Track when admin saves edited details
         *
         * Pass the fields here in the editedFields<String> - fields that were edited by the user
         * */
        @JvmStatic
        fun onEventEditSaved(
            profile: Profile,
            post: Post,
            // the list of fields that were edited
            editedFields: ArrayList<String>
        ): TrackEvents {
            // Takes no page name, room or raft, so the page is always "Event Isolated" and the
            // raft and room always come from the post.
            val track = TrackEvents(EVENT_EDIT_SAVED)
            track.addProperties(EVENT_PAGE_NAME, EVENT_PAGE_NAME_EVENT_ISOLATED)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addContentCategory(track)

            TrackPost.addPostInfo(track, post)
            TrackProfile.addProfileInfo(track, profile)

            post.event?.let { TrackEvent.addEventInfo(track, it) }
            // The post's raft and chatroom are used directly, since no overrides are accepted.
            TrackRaft.addRaftInfo(track, post.raft)
            TrackRoom.addRoomInfo(track, post.chatroom)

            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            // The edited field names are appended last and passed as given; an empty list is not
            // filtered out here.
            TrackPost.addPostEditInfo(track, editedFields)
            return track
        }
    }
}
