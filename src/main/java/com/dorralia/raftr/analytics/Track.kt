/*
 * Builds analytics events as an event name plus two insertion-ordered maps, which callers fill and
 * then hand to Analytics.track to be merged. The companion holds the factories. Most start from
 * withUser, which writes community, organization and userId first and then appends event-specific
 * keys. The search-result factories also go through searchResultOpened, which fixes the
 * resultType. Other factories fill the maps from Profile, Post and Raft entities through the
 * TrackProfile, TrackPost and TrackRaft helpers. Subclasses in other packages reuse these maps and
 * addProperties.
 */
package com.dorralia.raftr.analytics

import com.dorralia.raftr.analytics.common.TrackPost
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.common.TrackRaft
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Notification
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft

/**
 * One analytics event: its name, the properties recorded with it and the extra params that go to
 * the user-level destination.
 */
open class Track(event: String?) {

    /**
     * A null name becomes the empty string, so event is never null.
     */
    val event: String = event ?: ""

    /**
     * Insertion-ordered, so logged keys keep the order in which the factories add them. Writing an
     * existing key replaces its value but keeps its first position.
     */
    val properties: MutableMap<String, Any?> = LinkedHashMap()
    /**
     * Kept apart from properties. Analytics.track merges the two, and params override properties
     * on a shared key.
     */
    val params: MutableMap<String, Any?> = LinkedHashMap()

    fun addProperties(key: String, value: Any?) {
        properties[key] = value
    }

    fun addParam(key: String, value: Any?) {
        params[key] = value
    }

    /**
     * Each factory only returns a filled Track and sends nothing; the caller passes it to
     * Analytics.track.
     */
    companion object {
        /** A list item opened from its list: the user, the list's post and the item. */
        @JvmStatic
        fun listItemViewed(profile: Profile?, post: Post?, listItem: ListItem?) = Track("List Item Viewed").apply {
            // Profile keys come first, then post keys, then the item's own keys, and where a key
            // is written twice the later value is kept. Every item field is read through ?., so a
            // null listItem records three null values.
            TrackProfile.addProfileInfo(this, profile)
            TrackPost.addPostInfo(this, post)
            addProperties("listItemId", listItem?.pk)
            addProperties("listItemTitle", listItem?.title)
            addProperties("listItemContentType", listItem?.contentType)
        }

        /**
         * Common base for most factories here: the three user keys are always written first, and
         * their values may be null.
         */
        private fun withUser(event: String, community: String?, organization: String?, userId: String?) =
            Track(event).apply {
                addProperties("community", community)
                addProperties("organization", organization)
                addProperties("userId", userId)
            }

        /**
         * Unlike the unfollow track, this one also records pageName and followedUserId.
         */
        @JvmStatic
        fun createProfileFollowedTrack(community: String?, organization: String?, userId: String?,
                                       source: String?, pageName: String?, followedUserId: String?) =
            withUser("Profile Followed", community, organization, userId).apply {
                addProperties("source", source)
                addProperties("pageName", pageName)
                addProperties("followedUserId", followedUserId)
            }

        @JvmStatic
        fun createProfileUnFollowedTrack(community: String?, organization: String?, userId: String?, source: String?) =
            withUser("Profile Unfollowed", community, organization, userId).apply {
                addProperties("source", source)
            }

        @JvmStatic
        fun createSearchViewedTrack(community: String?, organization: String?, userId: String?) =
            withUser("Search Viewed", community, organization, userId)

        @JvmStatic
        fun createRaftJoinedTrack(community: String?, organization: String?, raftName: String?, raftPk: Int?,
                                  userId: String?, source: String?) =
            withUser("Raft Joined", community, organization, userId).apply {
                addProperties("raftName", raftName)
                addProperties("raftId", raftPk)
                addProperties("source", source)
            }

        @JvmStatic
        fun createProfileSettingsViewedTrack(community: String?, organization: String?, userId: String?) =
            withUser("Profile Settings Viewed", community, organization, userId)

        @JvmStatic
        fun createNotificationsListViewedTrack(community: String?, organization: String?, userId: String?) =
            withUser("Notifications List Viewed", community, organization, userId)

        @JvmStatic
        fun exploreSectionViewed(community: String?, organization: String?, userId: String?) =
            withUser("Explore Section Viewed", community, organization, userId)

        @JvmStatic
        fun notificationOpenedTrack(community: String?, organization: String?, userId: String?, type: String?,
                                    notification: Notification?, topics: List<String>?, solutions: List<String>?) =
            withUser("Notification Opened", community, organization, userId).apply {
                addProperties("notificationType", type)
                // Only the notification's pk is recorded, so a null notification gives a null id.
                addProperties("notificationId", notification?.pk)
                // Whole lists are stored as values under singular keys, and a null list stays
                // null.
                addProperties("topicName", topics)
                addProperties("solution", solutions)
            }

        /**
         * Shared by the search-result factories. Each one passes a fixed resultType literal, such
         * as PROFILE, RAFT or POST, along with its own id and title.
         */
        private fun searchResultOpened(community: String?, organization: String?, userId: String?,
                                       resultType: String, resultId: String?, resultTitle: String?) =
            withUser("Search Result Opened", community, organization, userId).apply {
                addProperties("resultType", resultType)
                addProperties("resultId", resultId)
                addProperties("resultTitle", resultTitle)
            }

        /**
         * Profiles have no title here, so resultTitle is always null.
         */
        @JvmStatic
        fun createProfileSearchResultOpenedTrack(community: String?, organization: String?, userId: String?, profileId: String?) =
            searchResultOpened(community, organization, userId, "PROFILE", profileId, null)

        @JvmStatic
        fun createRaftSearchResultOpenedTrack(community: String?, organization: String?, userId: String?,
                                              raftId: String?, raftName: String?) =
            searchResultOpened(community, organization, userId, "RAFT", raftId, raftName)

        /**
         * Converts the raft's pk to text for resultId. A raft with pk 42 records resultId "42" and
         * its name as resultTitle.
         */
        @JvmStatic
        fun createRaftSearchResultOpenedTrack(community: String?, organization: String?, userId: String?, raft: Raft) =
            createRaftSearchResultOpenedTrack(community, organization, userId, raft.pk.toString(), raft.name)

        @JvmStatic
        fun createMessageSearchResultOpenedTrack(community: String?, organization: String?, userId: String?,
                                                 roomId: String?, roomName: String?) =
            searchResultOpened(community, organization, userId, "MESSAGE", roomId, roomName)

        @JvmStatic
        fun createChannelSearchResultOpenedTrack(community: String?, organization: String?, userId: String?,
                                                 channelId: String?, channelName: String?) =
            searchResultOpened(community, organization, userId, "CHANNEL", channelId, channelName)

        @JvmStatic
        fun createPostSearchResultOpenedTrack(community: String?, organization: String?, userId: String?,
                                              postId: String?, postTitle: String?) =
            searchResultOpened(community, organization, userId, "POST", postId, postTitle)

        @JvmStatic
        fun postFileAction(profile: Profile?, post: Post?, raft: Raft?, fileId: Int, fileName: String?) =
            Track("Post File Action").apply {
                // Built from entities rather than withUser. The solution comes from
                // TrackRaft.addSolution, and fileId is a required Int, unlike the nullable ids
                // used elsewhere.
                TrackProfile.addProfileInfo(this, profile)
                TrackPost.addPostInfo(this, post)
                TrackRaft.addSolution(this, raft)
                addProperties("fileId", fileId)
                addProperties("fileName", fileName)
            }

        @JvmStatic
        fun postFileAttach(community: String?, organization: String?, userId: String?) =
            withUser("Post File Attached", community, organization, userId)

        @JvmStatic
        fun createLoggedInTrack(community: String?, organization: String?, userId: String?) =
            withUser("Logged In", community, organization, userId)

        /** A leader froze or unfroze a raft or a channel; the chatroom values are null for a raft. */
        @JvmStatic
        fun createAdminSafetyFreezeActionTrack(
            community: String?, organization: String?, userId: String?, source: String?,
            raftName: String?, raftPk: Int?, raftRank: String?, raftVerified: Boolean?, raftPrivacy: String?,
            chatroomId: String?, chatroomTitle: String?, chatroomPrivacy: String?, chatroomDefault: Boolean?,
            chatroomRank: String?, chatroomType: String?, action: String?, integrationContent: String?
        ) = withUser("Admin Safety Freeze Action", community, organization, userId).apply {
            // Several keys differ from their parameter names: raftName goes under raftTitle,
            // chatroomPrivacy under channelPrivacy and chatroomDefault under defaultChannel. Every
            // key is written even when null, so raft events carry null chatroom keys.
            addProperties("source", source)
            addProperties("raftTitle", raftName)
            addProperties("raftId", raftPk)
            addProperties("raftRank", raftRank)
            addProperties("raftVerified", raftVerified)
            addProperties("raftPrivacy", raftPrivacy)
            addProperties("chatroomId", chatroomId)
            addProperties("chatroomTitle", chatroomTitle)
            addProperties("channelPrivacy", chatroomPrivacy)
            addProperties("defaultChannel", chatroomDefault)
            addProperties("chatroomRank", chatroomRank)
            addProperties("chatroomType", chatroomType)
            addProperties("action", action)
            addProperties("integrationContent", integrationContent)
        }

        /**
         * Uses the same keys as createRaftJoinedTrack; only the event name differs.
         */
        @JvmStatic
        fun createRaftProductRequestTrack(community: String?, organization: String?, raftName: String?, raftPk: Int?,
                                          userId: String?, source: String?) =
            withUser("Raft Product Requested", community, organization, userId).apply {
                addProperties("raftName", raftName)
                addProperties("raftId", raftPk)
                addProperties("source", source)
            }

        /**
         * Uses the same keys as the request track, under the completed event name.
         */
        @JvmStatic
        fun createRaftProductCompleteTrack(community: String?, organization: String?, raftName: String?, raftPk: Int?,
                                           userId: String?, source: String?) =
            withUser("Raft Product Completed", community, organization, userId).apply {
                addProperties("raftName", raftName)
                addProperties("raftId", raftPk)
                addProperties("source", source)
            }

        /** [event] names the track, as posts are created from several places. */
        @JvmStatic
        fun createPostCreatedTrack(event: String, community: String?, organization: String?, raftName: String?,
                                   raftPk: String?, postPk: Int?, postText: String?, userId: String?) =
            withUser(event, community, organization, userId).apply {
                // Here raftId takes the raft pk as a String, while the raft factories above pass
                // an Int.
                addProperties("raftName", raftName)
                addProperties("raftId", raftPk)
                addProperties("postId", postPk)
                addProperties("postText", postText)
            }

        /** A content list was filtered by topic or location; the other filter is null. */
        @JvmStatic
        fun createContentListFilterTrack(community: String?, organization: String?, userId: String?, pageName: String?,
                                         filterType: String?, listType: String?, topicFilter: String?,
                                         locationFilter: String?) =
            withUser("Content List Filtered", community, organization, userId).apply {
                // Both filters are written even when one is null, so every filtered event has the
                // same set of keys.
                addProperties("pageName", pageName)
                addProperties("filterType", filterType)
                addProperties("listType", listType)
                addProperties("topicFilter", topicFilter)
                addProperties("locationFilter", locationFilter)
            }

        /** A content list was switched between its compact and expanded views. */
        @JvmStatic
        fun createContentListViewUpdatedTrack(profile: Profile?, raft: Raft?, pageName: String?, triggerFilter: String?,
                                              listType: String?): Track? =
            Track("Content List View Updated").apply {
                // Built from entities like postFileAction but with no post keys. The solution key
                // comes from TrackRaft.addSolution.
                TrackProfile.addProfileInfo(this, profile)
                TrackRaft.addSolution(this, raft)
                addProperties("pageName", pageName)
                addProperties("triggerFilter", triggerFilter)
                addProperties("listType", listType)
            }
    }
}
