/*
 * Builds the NavDirections for each action leaving the home fragment, writing every argument into
 * a fresh Bundle under the key its destination reads. The action id picks the destination. Each
 * key and value type must match what that destination reads back, or the destination sees its
 * default value instead.
 */
package com.dorralia.raftr.home.ui

import android.net.Uri
import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.fragments.CreateMessageFragment

/** Actions from homeFragment in main_navigation, in the form Safe Args generates. */
class HomeFragmentDirections private constructor() {
    /**
     * Every action that has arguments returns one of these, holding the action id and the bundle
     * built for it; the search action has no arguments, so it uses ActionOnlyNavDirections.
     */
    private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

    companion object {
        /**
         * If the caller leaves homeCommunityPk out, it is written as 0.
         */
        fun actionHomeFragmentToUserProfileFragment(userId: String?, homeCommunityPk: Int = 0): NavDirections =
            Action(R.id.action_homeFragment_to_userProfileFragment, Bundle().apply {
                putString("user_id", userId)
                putInt("home_community_pk", homeCommunityPk)
            })

        fun actionHomeFragmentToSearchFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_searchFragment)

        /**
         * The raft is stored as a Serializable. If the caller leaves them out, the four flags are
         * false and both pks are 0.
         */
        fun actionHomeFragmentToRaftPostsFragment(
            raft: Raft?,
            apiUrl: String?,
            sectionName: String?,
            eventTitle: String?,
            events: Boolean = false,
            enablePin: Boolean = false,
            fromNavigation: Boolean = false,
            isSection: Boolean = false,
            recurrenceParentPk: Int = 0,
            sectionPk: Int = 0,
        ): NavDirections = Action(R.id.action_homeFragment_to_raftPostsFragment, Bundle().apply {
            putSerializable("raft", raft)
            putString("api_url", apiUrl)
            putString("section_name", sectionName)
            putString("event_title", eventTitle)
            putBoolean("events", events)
            putBoolean("enable_pin", enablePin)
            putBoolean("from_navigation", fromNavigation)
            putBoolean("is_section", isSection)
            putInt("recurrence_parent_pk", recurrenceParentPk)
            putInt("section_pk", sectionPk)
        })

        /**
         * The title goes under section_name and the URL under api_url, the same keys the raft
         * posts action uses.
         */
        fun actionHomeFragmentToSectionDetailFragment(
            sectionTitle: String?,
            sectionUrl: String?,
            section: ExploreSection?,
            isExplore: Boolean = false,
        ): NavDirections = Action(R.id.action_homeFragment_to_sectionDetailFragment, Bundle().apply {
            putString("section_name", sectionTitle)
            putString("api_url", sectionUrl)
            putSerializable("section", section)
            putBoolean("is_explore", isExplore)
        })

        /**
         * With no arguments, messageType is ALL and messageImageUri is null. Unlike the other
         * actions, these keys are camelCase.
         */
        fun actionHomeFragmentToCreateMessageFragment(
            messageType: CreateMessageFragment.NewMessageType = CreateMessageFragment.NewMessageType.ALL,
            messageImageUri: Uri? = null,
        ): NavDirections = Action(R.id.action_homeFragment_to_createMessageFragment, Bundle().apply {
            putSerializable("messageType", messageType)
            putParcelable("messageImageUri", messageImageUri)
        })

        /**
         * Every parameter has a default, so a call with none gives room_pk and message_pk of 0,
         * room and show_permission false, and a null name and URI.
         */
        fun actionHomeFragmentToGroupChatFragment(
            roomPk: Int = 0,
            roomName: String? = null,
            room: Boolean = false,
            mediaUri: Uri? = null,
            showPermission: Boolean = false,
            messagePk: Int = 0,
        ): NavDirections = Action(R.id.action_homeFragment_to_groupChatFragment, Bundle().apply {
            putInt("room_pk", roomPk)
            putString("room_name", roomName)
            putBoolean("room", room)
            putParcelable("media_uri", mediaUri)
            putBoolean("show_permission", showPermission)
            putInt("message_pk", messagePk)
        })
    }
}
