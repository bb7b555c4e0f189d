/*
 * Builds the navigation actions that start from the profile screen. Each factory puts its
 * parameters into a new Bundle under fixed string keys and wraps that Bundle with the action's id.
 * Optional flags and ids fall back to false or 0 when the caller leaves them out. Nullable values
 * are written to the Bundle even when they are null.
 */
package com.dorralia.raftr.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Raft

/** Actions from myProfileFragment in main_navigation, in the form Safe Args generates. */
class MyProfileFragmentDirections private constructor() {
    /**
     * Callers see only NavDirections; the navigation component reads actionId and arguments from
     * it.
     */
    private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

    /**
     * The private constructor leaves these companion factories as the only way to get directions.
     */
    companion object {
        /**
         * The Kotlin parameter names differ from the Bundle keys, such as apiUrl stored under
         * api_url.
         */
        fun actionMyProfileFragmentToRaftPostsFragment(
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
        ): NavDirections = Action(R.id.action_myProfileFragment_to_raftPostsFragment, Bundle().apply {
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
         * The parameter names do not match the keys: sectionTitle is stored under section_name and
         * sectionUrl under api_url, the same keys the raft posts action uses.
         */
        fun actionMyProfileFragmentToSectionDetailFragment(
            sectionTitle: String?,
            sectionUrl: String?,
            section: ExploreSection?,
            isExplore: Boolean = false,
        ): NavDirections = Action(R.id.action_myProfileFragment_to_sectionDetailFragment, Bundle().apply {
            putString("section_name", sectionTitle)
            putString("api_url", sectionUrl)
            putSerializable("section", section)
            putBoolean("is_explore", isExplore)
        })
    }
}
