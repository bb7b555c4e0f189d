/*
 * Builds the NavDirections for main_navigation's global actions. Each factory pairs an action id
 * from R with a Bundle under the keys its destination reads. The Bundles are filled by hand, so
 * key names and value types must match what each destination reads. The private constructor and
 * the private Action class leave the companion factories as the only way to get these directions.
 */
package com.dorralia.raftr.main.ui

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.events.profile.ShowSearchResultsCompanyIndustryEvent.CompanyIndustryFilter
import com.dorralia.raftr.events.profile.ShowSearchResultsJobFilterEvent.JobFilter
import com.dorralia.raftr.events.profile.ShowSearchResultsLocationEvent.LocationFilter
import com.dorralia.raftr.fragments.BannedMembersFragment
import com.dorralia.raftr.fragments.TaskMembersFragment
import com.dorralia.raftr.utils.SearchType

/** Global actions of main_navigation, in the form Safe Args generates. */
class MainNavigationDirections private constructor() {
    /**
     * Fulfils NavDirections through its two overridden properties. Being private, it reaches
     * callers only as NavDirections.
     */
    private data class Action(override val actionId: Int, override val arguments: Bundle) : NavDirections

    companion object {
        /**
         * Defaults are room 0, no name and not from a deep link. A null roomName is still put
         * under "room_name" as null.
         */
        fun actionGlobalGroupChat(roomPk: Int = 0, roomName: String? = null, fromDeepLink: Boolean = false): NavDirections =
            Action(R.id.action_global_group_chat, Bundle().apply {
                putInt("room_pk", roomPk)
                putString("room_name", roomName)
                putBoolean("isFromDeeplink", fromDeepLink)
            })

        /**
         * raft_pk defaults to 0 and raft_feature to -1, and both are written as given.
         */
        fun actionGlobalRaft(raftPk: Int = 0, raftFeature: Int = -1): NavDirections =
            Action(R.id.action_global_raft, Bundle().apply {
                putInt("raft_pk", raftPk)
                putInt("raft_feature", raftFeature)
            })

        /**
         * postPk may be null and is stored as null. The check-in flags default to false and the
         * task and item ids to null.
         */
        fun actionGlobalPost(
            postPk: String?,
            autoCheckIn: Boolean = false,
            autoCheckOut: Boolean = false,
            taskId: String? = null,
            itemId: String? = null,
        ): NavDirections = Action(R.id.action_global_post, Bundle().apply {
            putString("post_id", postPk)
            putBoolean("auto_check_in", autoCheckIn)
            putBoolean("auto_check_out", autoCheckOut)
            putString("task_id", taskId)
            putString("item_id", itemId)
        })

        /**
         * Both pks become strings, so the destination reads them with getString: postPk 12 and
         * taskPk 7 are stored as "12" and "7". The item key comes from
         * TaskMembersFragment.LIST_ITEM_PK.
         */
        fun actionGlobalTaskMembers(postPk: Int, taskPk: Int): NavDirections =
            Action(R.id.action_global_task_members, Bundle().apply {
                putString("post_pk", postPk.toString())
                putString(TaskMembersFragment.LIST_ITEM_PK, taskPk.toString())
            })

        fun actionGlobalSearchResults(query: String?): NavDirections =
            Action(R.id.action_global_search_results, Bundle().apply { putString("query", query) })

        /**
         * Searches rafts by topic with an empty query and mode RAFT. putSerializable takes a
         * Serializable, so Topic must be one; a null topic is stored as null.
         */
        fun actionGlobalSearchRaftTopic(topic: Topic?): NavDirections =
            Action(R.id.action_global_search_raft_topic, Bundle().apply {
                putString("query", "")
                putString("mode", SearchType.RAFT.toString())
                putSerializable("topic", topic)
            })

        /**
         * The location, company/industry, job and class-year searches all set mode USER. The
         * location search also puts "lat" and "long" as doubles.
         */
        fun actionGlobalSearchResultsLocation(location: LocationFilter): NavDirections =
            Action(R.id.action_global_search_results_location, Bundle().apply {
                putInt("filter", location.filter)
                putString("filter_name", location.displayName)
                putDouble("lat", location.latitude)
                putDouble("long", location.longitude)
                putString("mode", SearchType.USER.toString())
            })

        fun actionGlobalSearchResultsCompanyIndustry(companyIndustry: CompanyIndustryFilter): NavDirections =
            Action(R.id.action_global_search_results_company_industry, Bundle().apply {
                putInt("filter", companyIndustry.filterType)
                putInt("filter_pk", companyIndustry.pk)
                putString("filter_name", companyIndustry.displayName)
                putString("mode", SearchType.USER.toString())
            })

        fun actionGlobalSearchResultsJobFilter(jobFilter: JobFilter): NavDirections =
            Action(R.id.action_global_search_results_job_filter, Bundle().apply {
                putInt("filter", jobFilter.filterType)
                putString("filter_name", jobFilter.displayName)
                putString("mode", SearchType.USER.toString())
            })

        /**
         * Unlike the other searches, "filter_name" here holds the class year as an Int, so the
         * destination must read it with getInt.
         */
        fun actionGlobalSearchClassYear(classYear: Int): NavDirections =
            Action(R.id.action_global_search_class_year, Bundle().apply {
                putInt("filter", 204)
                putInt("filter_name", classYear)
                putString("mode", SearchType.USER.toString())
            })

        /**
         * A null raftPk is stored as 0. The banned and restricted lists share one LimitType key,
         * "type", and differ only in action id and value.
         */
        fun actionGlobalBannedMembers(raftPk: Int?): NavDirections =
            Action(R.id.action_global_banned_members, Bundle().apply {
                putInt("raft_pk", raftPk ?: 0)
                putSerializable("type", BannedMembersFragment.LimitType.Banned)
            })

        fun actionGlobalRestrictedMembers(raftPk: Int?): NavDirections =
            Action(R.id.action_global_restricted_members, Bundle().apply {
                putInt("raft_pk", raftPk ?: 0)
                putSerializable("type", BannedMembersFragment.LimitType.Restricted)
            })
    }
}
