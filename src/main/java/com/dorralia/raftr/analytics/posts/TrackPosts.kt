package com.dorralia.raftr.analytics.posts

import android.content.Context
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackCategory
import com.dorralia.raftr.analytics.common.TrackComment
import com.dorralia.raftr.analytics.common.TrackMessageDetail
import com.dorralia.raftr.analytics.common.TrackPost
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.analytics.common.TrackRoom
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.PostReply
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room

/**
 * Each factory in the companion builds and returns a new TrackPosts for one event name. No
 * instance is reused between calls.
 */
class TrackPosts(event: String): Track(event) {
    companion object {
        /**
         * Property keys and event names are private, so an event can only be built through its
         * factory with the properties that factory chooses.
         */
        private const val POST_CONTENT_FILTER = "contentFilter"
        private const val POST_CONTENT_TYPE = "contentType"
        private const val POST_LOCATION_NAME = "locationName"
        private const val POST_PAGE_NAME = "pageName"
        private const val POST_TOPIC_NAME = "topicName"
        private const val POST_TYPE = "postType"
        private const val REACTION = "reaction"
        private const val POLL_ANONYMOUS = "pollAnonymous"
        private const val POLL_OPTION = "pollOption"
        private const val POST_CREATE_CONTEXT = "createContext"

        /**
         * Page names are public so callers can pass the same strings as pageName that this class
         * uses for announcements.
         */
        const val POST_PAGE_NAME_POST_CREATE = "Post Create"
        const val POST_PAGE_NAME_POST_ISOLATED = "Post Isolated"

        /**
         * Public content type and filter values that callers can share. The factories here send
         * whatever string they are given, without checking it against these values.
         */
        const val CONTENT_MY_RAFTS = "MY_RAFTS"
        const val CONTENT_COMMUNITY_RAFTS = "COMMUNITY_RAFTS"
        const val CONTENT_LISTS = "LISTS"
        const val CONTENT_BOOKMARKS = "BOOKMARKS"
        const val CONTENT_POLLS = "POLLS"
        const val CONTENT_POSTS = "POSTS"
        const val FILTER_POST_TYPE = "POST_TYPE"

        private const val POST_CREATED = "Post Created"
        private const val POST_VIEWED = "Post Viewed"
        private const val POST_DETAILED_OPENED = "Post Detail Opened"
        private const val POST_COMMENTED = "Post Commented"
        private const val POST_REACTIONS_VIEWED = "Post Reactions Viewed"
        private const val POST_SHARED = "Post Shared"
        private const val POST_EXPORT_TO_CALENDAR = "Post Export Calendar"
        private const val POST_POLL_VOTED = "Post Poll Voted"
        private const val LIST_ITEM_DETAIL_OPENED = "List Item Detail Opened"
        private const val POST_COMMENT_REACTIONS_VIEWED = "Post Comment Reactions Viewed"
        private const val POST_REACTED = "Post Reacted"
        private const val POST_LIST_TASK_COMPLETED = "List Task Completed"
        private const val POST_CONTENT_FILTERED = "Content List Filtered"
        private const val POST_BOOKMARKED = "Post Bookmarked"
        private const val POST_CREATE_ANNOUNCEMENT = "Announcement Created"
        /**
         * This is a property key, not an event name, even though it is listed among the event
         * names.
         */
        private const val POST_CREATE_ANNOUNCEMENT_DELIVERY_METHOD = "deliveryMethod"
        private const val POST_CREATE_ANNOUNCEMENT_DELIVERY_METHOD_PUSH = "PUSH"
        private const val POST_COMMENT_REACTED = "Post Comment Reacted"
        private const val POST_EDIT_OPENED = "Post Edit Opened"
        private const val POST_EDIT_SAVED = "Post Edit Saved"

        /**
         * - [post]: The post that was created.
         * - [raft]: The raft the post is being shared in; falls back to the post's raft when null.
         *  - [room]: The chat that the post is being shared in, or null.
         */

        @JvmStatic
        fun onPostCreated(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String,
            createContext: String? = null
            ): TrackPosts {
            val track = TrackPosts(POST_CREATED)
            track.addProperties(POST_PAGE_NAME, pageName)
            // createContext is added only when it is non-null and non-empty, so an empty string
            // leaves the property absent rather than recording a blank value.
            if (!createContext.isNullOrEmpty()) {
                track.addProperties(POST_CREATE_CONTEXT, createContext)
            }
            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addContentCategory(track)
            TrackPost.addPostInfo(track, post)
            // An explicit raft wins over post.raft. A post shared into another raft is then
            // attributed to where it was shared, not where it came from.
            if (raft != null) {
                TrackRaft.addRaftInfo(track, raft)
            } else {
                TrackRaft.addRaftInfo(track, post.raft )
            }
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /** [onPostViewed]
         * - [profile]: the current [Profile]
         * - [post]: the [Post] that was viewed in a scrolling feed or in chat
         */
        @JvmStatic
        fun onPostViewed(profile: Profile, post: Post ): TrackPosts {
            // View events carry no category and only the raft's solution, which keeps them lighter
            // than interaction events.
            val track = TrackPosts(POST_VIEWED)

            // add profile
            TrackProfile.addProfileInfo(track, profile)

            // add content data points
            TrackPost.addPostInfo(track, post)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            // solution/service info from the post's raft
            TrackRaft.addSolution(track, post.raft)

            return track
        }

        /** onPostDetailOpened
         * - [post]: contains room and comment metadata
         * - [profile]: the current profile
         */
        @JvmStatic
        fun onPostDetailOpened(
            profile: Profile,
            post: Post,
            ): TrackPosts {
            // Detail-open events add neither a category nor raft info, only profile, post, topic
            // and integration data.
            val track = TrackPosts(POST_DETAILED_OPENED)

            TrackProfile.addProfileInfo(track, profile)
            TrackPost.addPostInfo(track, post)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /** onPostCommented
         * - [profile]: the current profile
         * - [post]: the post being commented on
         * - [raft]: raft it was commented in; falls back to the post's raft when null
         */
        @JvmStatic
        fun onPostCommented(
            profile: Profile,
            post: Post,
            raft: Raft? = null,
            pageName: String,
            createContext: String? = null
        ): TrackPosts {
            val track = TrackPosts(POST_COMMENTED)
            track.addProperties(POST_PAGE_NAME, pageName)
            if (!createContext.isNullOrEmpty()) {
                track.addProperties(POST_CREATE_CONTEXT, createContext)
            }

            TrackProfile.addProfileInfo(track, profile)
            // Commented, shared, exported, voted, reacted and similar events use the interactions
            // category. Created posts and announcements use the content category.
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            if (raft != null) {
                TrackRaft.addRaftInfo(track, raft)
            } else {
                TrackRaft.addRaftInfo(track, post.raft)
            }
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /** onPostShared
         * - [post]: the post being shared
         * - [profile]: the current profile
         * - [room]: room it was shared in
         */
        @JvmStatic
        fun onPostShared(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String,
            createContext: String? = null
        ): TrackPosts {
            val track = TrackPosts(POST_SHARED)
            track.addProperties(POST_PAGE_NAME, pageName)
            if (!createContext.isNullOrEmpty()) {
                track.addProperties(POST_CREATE_CONTEXT, createContext)
            }

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            if (raft != null) {
                TrackRaft.addRaftInfo(track, raft)
            } else {
                TrackRaft.addRaftInfo(track, post.raft)
            }
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)
            return track
        }

        /** onPostExportToCalendar
         * - [profile]: the current profile
         * - [post]: the post being exported to the calendar
         * - [room]: we may or may not know what room this post was viewed in
         */
        @JvmStatic
        fun onPostExportToCalendar(
            profile: Profile,
            post: Post,
            room: Room? = null,
            raft: Raft? = null,
            pageName: String,
            createContext: String? = null
        ): TrackPosts {
            val track = TrackPosts(POST_EXPORT_TO_CALENDAR)
            track.addProperties(POST_PAGE_NAME, pageName)
            if (!createContext.isNullOrEmpty()) {
                track.addProperties(POST_CREATE_CONTEXT, createContext)
            }

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            if (raft != null) {
                TrackRaft.addRaftInfo(track, raft)
            } else {
                TrackRaft.addRaftInfo(track, post.raft)
            }
            // The room falls back to post.chatroom the same way the raft falls back to post.raft.
            // This is the only factory here that records room info from the post.
            if (room != null) {
                TrackRoom.addRoomInfo(track, room)
            } else {
                TrackRoom.addRoomInfo(track, post.chatroom)
            }
            TrackPost.addIntegrationContentInfo(track, post)
            return track
        }

        /** onPostPollVoted
         * - [profile]: the current profile
         * - [raft]: the raft the poll/post was voted on in
         * - [post]: the post with poll the user voted on
         * - [votedOption]: the text key of the option that the user voted on
         */
        @JvmStatic
        fun onPostPollVoted(
            profile: Profile,
            raft: Raft? = null,
            post: Post? = null,
              votedOption: String? = null
        ): TrackPosts {
            val track = TrackPosts(POST_POLL_VOTED)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track )
            // Unlike onPostCreated and onPostCommented, there is no fallback to post.raft here, so
            // a null raft is handed to addRaftInfo as is.
            TrackRaft.addRaftInfo(track, raft)
            TrackPost.addPostInfo(track, post)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            // votedOption is passed on as given, even when null, unlike pollAnonymous below, which
            // is skipped when there is no poll.
            track.addProperties(POLL_OPTION, votedOption)
            val poll = post?.poll
            if (poll != null) {
                // pollAnonymous is the inverse of showVoterNames: a poll that shows voter names
                // reports false, one that hides them reports true. It is set only when the post
                // has a poll, so a null post or a poll-less post leaves the key off entirely.
                track.addProperties(POLL_ANONYMOUS, !poll.showVoterNames)
            }

            return track
        }

        /** onPostReacted
         * - [profile]: the current profile
         * - [post]: the post being reacted to
         * - [reaction]: the text key of the reaction
         */
        @JvmStatic
        fun onPostReacted(profile: Profile, post: Post, reaction: String): TrackPosts {
            // The raft always comes from the post here, since no raft parameter is taken.
            val track =  TrackPosts(POST_REACTED)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            TrackRaft.addRaftInfo(track, post.raft)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            track.addProperties(REACTION, reaction)

            return track
        }

        /** onPostReactionsViewed
         * - [profile]: the current profile
         * - [post]: the post whose reactions were viewed
         */
        @JvmStatic
        fun onPostReactionsViewed(
            profile: Profile,
            post: Post,
        ): TrackPosts {
            val track = TrackPosts(POST_REACTIONS_VIEWED)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            TrackRaft.addRaftInfo(track, post.raft)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         * fun onListTaskCompleted
         * - [profile]: the current profile
         * - [post]: the post the task belongs to
         */
        @JvmStatic
        fun onListTaskCompleted(
            profile: Profile,
            post: Post? = null,
        ): TrackPosts {
            val track = TrackPosts(POST_LIST_TASK_COMPLETED)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            // Raft info is skipped entirely for a null post here. onListItemDetailOpened and
            // onPostBookmarked instead pass post?.raft straight through.
            if (post != null) {
                TrackRaft.addRaftInfo(track, post.raft)
            }
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)


            return track
        }

        /** onListItemDetailOpened
         * - [profile] the current profile
         */
        @JvmStatic
        fun onListItemDetailOpened(
            profile: Profile,
            post: Post? = null,
        ): TrackPosts {
            val track = TrackPosts(LIST_ITEM_DETAIL_OPENED)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            // post?.raft passes null when there is no post, so addRaftInfo must accept a null
            // raft.
            TrackRaft.addRaftInfo(track, post?.raft)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /** onContentFiltered
         * - [profile]: the current profile
         * - [raft]: the raft the content was filtered in
         *  - [room]: the room the content was filtered in (e.g chat room or message board)
         *  - [contentType]: the content type that is being filtered
         *  - [contentFilter]: the filter applied
         *  - [topicName]: abbreviated topic name
         */
        @JvmStatic
        fun onContentFiltered(
            profile: Profile,
            raft: Raft? = null,
            room: Room? = null,
            pageName: String,
            contentType: String,
            contentFilter: String?,
            topicName: String? = null,
            locationName: String? = null,
            postType: String? = null
        ): TrackPosts {
            val track = TrackPosts(POST_CONTENT_FILTERED)

            track.addProperties(POST_PAGE_NAME, pageName)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)

            // Room and raft are recorded only when supplied. There is no post to fall back on in a
            // filter event.
            if (room != null) {
                TrackRoom.addRoomInfo(track, room)
            }

            if (raft != null) {
                TrackRaft.addRaftInfo(track, raft)
            }

            track.addProperties(POST_CONTENT_TYPE, contentType)
            // contentFilter is always added, even when null. topicName, locationName and postType
            // are added only when non-null, so their keys are absent rather than null.
            track.addProperties(POST_CONTENT_FILTER, contentFilter)

            if (topicName != null) {
                track.addProperties(POST_TOPIC_NAME, topicName)
            }

            if (locationName != null) {
                track.addProperties(POST_LOCATION_NAME, locationName)
            }

            if (postType != null) {
                track.addProperties(POST_TYPE, postType)
            }

            return track
        }

        /** onPostBookmarked
         * - [profile] the current profile
         */
        @JvmStatic
        fun onPostBookmarked(
            profile: Profile,
            post: Post? = null,
        ): TrackPosts {
            val track = TrackPosts(POST_BOOKMARKED)

            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addInteractionsCategory(track)
            TrackPost.addPostInfo(track, post)
            TrackRaft.addRaftInfo(track, post?.raft)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)

            return track
        }

        /**
         *  - [profile]: the current profile
         *  - [post]: the announcement post that was created
         *  - [raft]: the raft that the post was created for.
         */
        fun onAnnouncementCreated(
            profile: Profile,
            post: Post?,
            raft: Raft? = null,
        ): TrackPosts {
            // Without @JvmStatic, Java callers reach this through TrackPosts.Companion rather than
            // as a static method on TrackPosts.
            val track = TrackPosts(POST_CREATE_ANNOUNCEMENT)

            // The page name is fixed to "Post Create" and the delivery method is always PUSH.
            // Callers cannot override either.
            track.addProperties(POST_PAGE_NAME, POST_PAGE_NAME_POST_CREATE)
            track.addProperties(POST_CREATE_ANNOUNCEMENT_DELIVERY_METHOD, POST_CREATE_ANNOUNCEMENT_DELIVERY_METHOD_PUSH)


            TrackProfile.addProfileInfo(track, profile)
            TrackCategory.addContentCategory(track)
            // No addIntegrationContentInfo call here, so announcement events carry profile, post,
            // topic and raft data only.
            TrackPost.addPostInfo(track, post)
            TrackPost.addTopicInfo(track, post)


            if (raft != null) {
                TrackRaft.addRaftInfo(track, raft)
            } else {
                TrackRaft.addRaftInfo(track, post?.raft)
            }

            return track
        }

        /** onPostCommentReacted
         * - [profile]: the current profile
         * - [post]: the post that has the comment being reacted to
         * - [postReply]: the comment being reacted to
         * - [reaction]: reaction given to the comment
         * - [pageName]: name of the page the reaction took place in
         * - [context]: Android context used to describe the comment
         */
        @JvmStatic
        fun onPostCommentReacted(
            profile: Profile,
            post: Post,
            postReply: PostReply,
            reaction: String,
            pageName: String,
            context: Context
            ): TrackPosts {
            val track = TrackPosts(POST_COMMENT_REACTED)

            // The category is added before the profile here. The other factories add the profile
            // first.
            TrackCategory.addInteractionsCategory(track)

            TrackProfile.addProfileInfo(track, profile)
            TrackRaft.addRaftInfo(track, post.raft)
            TrackPost.addPostInfo(track, post)
            // The Android context is handed to the comment helper, so this factory needs a live
            // Context and not just entity data.
            TrackComment.addCommentInfo(track, postReply, context)

            track.addProperties(POST_PAGE_NAME, pageName)
            // The reaction goes through the shared message-detail helper, so its key is chosen
            // there and not by the REACTION constant in this class.
            TrackMessageDetail.addReaction(track, reaction)

            return track
        }

        /** onPostCommentReactionsViewed
         * - [profile]: the current profile
         * - [post]: the post that has the comment to view
         * - [postReply]: the comment
         * - [pageName]: name of the page the reactions were viewed in
         * - [context]: Android context used to describe the comment
         */
        @JvmStatic
        fun onPostCommentReactionsViewed(
            profile: Profile,
            post: Post,
            postReply: PostReply,
            pageName: String,
            context: Context
        ): TrackPosts {
            val track = TrackPosts(POST_COMMENT_REACTIONS_VIEWED)

            TrackCategory.addInteractionsCategory(track)

            TrackProfile.addProfileInfo(track, profile)
            TrackRaft.addRaftInfo(track, post.raft)
            TrackPost.addPostInfo(track, post)
            TrackComment.addCommentInfo(track, postReply, context)

            track.addProperties(POST_PAGE_NAME, pageName)

            return track
        }

        @JvmStatic
        fun onPostEditOpened(profile: Profile, post: Post): TrackPosts {
            val track = TrackPosts(POST_EDIT_OPENED)

            TrackProfile.addProfileInfo(track, profile)
            TrackPost.addPostInfo(track, post)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)
            // Edit events record only the solution from the post's raft, not the full raft info,
            // matching onPostViewed.
            TrackRaft.addSolution(track, post.raft)

            return track
        }

        /**
         * Unlike onPostEditOpened, this also records which fields were edited.
         */
        @JvmStatic
        fun onPostEditSaved(
            profile: Profile,
            post: Post,
            editedFields: ArrayList<String>
        ): TrackPosts {
            val track = TrackPosts(POST_EDIT_SAVED)

            TrackProfile.addProfileInfo(track, profile)
            TrackPost.addPostInfo(track, post)
            TrackPost.addTopicInfo(track, post)
            TrackPost.addIntegrationContentInfo(track, post)
            TrackRaft.addSolution(track, post.raft)
            // editedFields is passed through unchanged. How an empty list is recorded is left to
            // addPostEditInfo.
            TrackPost.addPostEditInfo(track, editedFields)

            return track
        }
    }
}
