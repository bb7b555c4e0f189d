/*
 * Builds the navigation directions that leave the notifications screen. Each companion factory
 * packs its arguments into a new Bundle under fixed keys. It pairs that Bundle with an action id
 * in a private NavDirections data class, which a NavController then follows.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dorralia.raftr.R

/** Actions from notificationsFragment in main_navigation, in the form Safe Args generates. */
class NotificationsFragmentDirections private constructor() {
    /**
     * As a data class it compares by action id and Bundle, and Bundle does not compare by
     * contents, so two equal-looking actions differ unless they share one Bundle.
     */
    private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

    companion object {
        /**
         * A null userId is still put under user_id, and homeCommunityPk defaults to 0.
         */
        fun actionNotificationsFragmentToUserProfileFragment(userId: String?, homeCommunityPk: Int = 0): NavDirections =
            Action(R.id.action_notificationsFragment_to_userProfileFragment, Bundle().apply {
                putString("user_id", userId)
                putInt("home_community_pk", homeCommunityPk)
            })

        /**
         * With no arguments given, room_pk is stored as null and mode as 1.
         */
        fun actionNotificationsFragmentToChannelRequestsFragment(roomPk: String? = null, mode: Int = 1): NavDirections =
            Action(R.id.action_notificationsFragment_to_channelRequestsFragment, Bundle().apply {
                putString("room_pk", roomPk)
                putInt("mode", mode)
            })

        fun actionNotificationsFragmentToContentRemovedFragment(contentPk: String? = null): NavDirections =
            Action(R.id.action_notificationsFragment_to_contentRemovedFragment, Bundle().apply {
                putString("content_pk", contentPk)
            })
    }
}
