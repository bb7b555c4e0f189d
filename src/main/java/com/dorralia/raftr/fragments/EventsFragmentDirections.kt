/*
 * Builds the NavDirections for actions from the events screen. Each factory puts its arguments
 * into a fresh Bundle under the keys the destination reads, and actions without arguments use
 * ActionOnlyNavDirections. Default parameter values are written into the Bundle too, so every key
 * is always present.
 */
package com.dorralia.raftr.fragments

import android.net.Uri
import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Post

/** Actions from eventsFragment in main_navigation, in the form Safe Args generates. */
class EventsFragmentDirections private constructor() {
    /**
     * Pairs an action id with its argument Bundle, which is all NavController needs to navigate.
     */
    private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

    companion object {
        /**
         * homeCommunityPk defaults to 0 when not given.
         */
        fun actionEventsFragmentToUserProfileFragment(userId: String?, homeCommunityPk: Int = 0): NavDirections =
            Action(R.id.action_eventsFragment_to_userProfileFragment, Bundle().apply {
                putString("user_id", userId)
                putInt("home_community_pk", homeCommunityPk)
            })

        fun actionEventsFragmentToNotificationsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_eventsFragment_to_notificationsFragment)

        fun actionEventsFragmentToSearchFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_eventsFragment_to_searchFragment)

        fun actionEventsFragmentToSearchResultsFragment(
            yourRafts: Boolean = false,
            mode: String? = null,
            query: String? = null,
        ): NavDirections = Action(R.id.action_eventsFragment_to_searchResultsFragment, Bundle().apply {
            putBoolean("your_rafts", yourRafts)
            putString("mode", mode)
            putString("query", query)
        })

        /**
         * Uses EventsMapFragment's own key constants so the names match what that fragment reads.
         * The post is stored as Serializable.
         */
        fun actionEventsFragmentToEventsMapFragment(
            since: String? = null,
            until: String? = null,
            post: Post? = null,
            public: Int = -1,
        ): NavDirections = Action(R.id.action_eventsFragment_to_eventsMapFragment, Bundle().apply {
            putString(EventsMapFragment.SINCE, since)
            putString(EventsMapFragment.UNTIL, until)
            putSerializable("post", post)
            putInt(EventsMapFragment.PUBLIC, public)
        })

        /**
         * The defaults (0, null, false) are written as they are, so the chat screen reads the same
         * values as if they were absent.
         */
        fun actionEventsFragmentToGroupChatFragment(
            roomPk: Int = 0,
            roomName: String? = null,
            room: Boolean = false,
            mediaUri: Uri? = null,
            showPermission: Boolean = false,
            messagePk: Int = 0,
        ): NavDirections = Action(R.id.action_eventsFragment_to_groupChatFragment, Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("room", room)
            // The Uri is passed as a Parcelable.
            putParcelable("media_uri", mediaUri)
            putBoolean("show_permission", showPermission)
            putInt("message_pk", messagePk)
        })

        fun actionEventsFragmentToCreateMessageFragment(
            messageType: CreateMessageFragment.NewMessageType = CreateMessageFragment.NewMessageType.ALL,
            messageImageUri: Uri? = null,
        ): NavDirections = Action(R.id.action_eventsFragment_to_createMessageFragment, Bundle().apply {
            // The enum is stored as Serializable and defaults to ALL.
            putSerializable("messageType", messageType)
            putParcelable("messageImageUri", messageImageUri)
        })
    }
}
