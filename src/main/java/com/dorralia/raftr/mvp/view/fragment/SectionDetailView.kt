/*
 * Shows one explore section in a single RecyclerView whose adapter is picked by the first kind of
 * page that arrives: rafts, people or activity. For rafts and people, the first page builds an
 * adapter and later pages are appended to it. Activity pages are gathered in a local list, and the
 * whole list is handed over each time. Scrolling near the end posts a bus event, and the owner
 * answers with the next update call. clearAdapter drops all of this, so the next page starts a new
 * list.
 */
package com.dorralia.raftr.mvp.view.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.activity.ActivityFilterBottomSheetFragment.ActivityType
import com.dorralia.raftr.adapters.ExplorePeopleAdapter
import com.dorralia.raftr.adapters.RaftsInSectionAdapter
import com.dorralia.raftr.api.entities.Activity
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.databinding.FragmentSectionDetailBinding
import com.dorralia.raftr.events.explore.LoadNextSectionPageEvent
import com.dorralia.raftr.profile.adapter.ProfileActivityAdapter
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener

/**
 * One explore section as a list of rafts, people or activity. Pages are appended as they arrive;
 * reaching the end of the list asks for the next page with [LoadNextSectionPageEvent].
 */
class SectionDetailView(fragment: BaseFragment, private val binding: FragmentSectionDetailBinding) :
    BaseFragmentView(fragment, binding) {

    /**
     * Each adapter stays null until its first page arrives. Null means the next update builds the
     * adapter rather than appending.
     */
    private var raftsAdapter: RaftsInSectionAdapter? = null
    private var peopleAdapter: ExplorePeopleAdapter? = null
    private var activityAdapter: ProfileActivityAdapter? = null
    /**
     * Holds every activity page received so far, because ProfileActivityAdapter is always given
     * the full list.
     */
    private val activityItems = mutableListOf<Activity>()

    fun initView(title: String?) {
        binding.sectionTitle.text = title
    }

    /**
     * Clears the old scroll listeners before adding one, because this also runs from clearAdapter
     * and stacked listeners would each post their own page request.
     */
    fun initView() {
        val manager = LinearLayoutManager(activity)
        binding.sectionRecycler.layoutManager = manager
        binding.sectionRecycler.clearOnScrollListeners()
        binding.sectionRecycler.addOnScrollListener(object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // Only asks for the next page; the page itself arrives later through one of the
                // updateListWith methods.
                bus.post(LoadNextSectionPageEvent())
            }
        })
    }

    /**
     * isExploreView only counts on the first page; later calls append with addRafts and ignore it.
     */
    fun updateListWithRafts(rafts: List<Raft>, isExploreView: Boolean) {
        val adapter = raftsAdapter
        if (adapter == null) {
            raftsAdapter = RaftsInSectionAdapter(activity, rafts.toMutableList(), isExploreView)
            binding.sectionRecycler.adapter = raftsAdapter
        } else {
            adapter.addRafts(rafts)
        }
    }

    fun updateListWithProfiles(profiles: List<Profile>) {
        val adapter = peopleAdapter
        if (adapter == null) {
            peopleAdapter = ExplorePeopleAdapter(activity, profiles)
            binding.sectionRecycler.adapter = peopleAdapter
        } else {
            adapter.addPeople(profiles)
        }
    }

    /**
     * With pages of 10 and then 5 items, the second call passes all 15 to updateList.
     */
    fun updateListWithActivity(activity: List<Activity>) {
        activityItems.addAll(activity)
        val adapter = activityAdapter ?: ProfileActivityAdapter().also {
            activityAdapter = it
            binding.sectionRecycler.adapter = it
        }
        adapter.updateList(activityItems)
    }

    /**
     * Redraws every row after the change; it does nothing while no raft list is shown.
     */
    fun updateRaft(raft: Raft) {
        raftsAdapter?.let {
            it.updateRaft(raft)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Does nothing unless rafts are shown.
     */
    fun updateRaftJoined(position: Int) {
        raftsAdapter?.updateRaftJoined(position)
    }

    fun updateRequestRaft(raft: Raft, position: Int) {
        raftsAdapter?.updateRequestRaft(raft, position)
    }

    /** Drops what is shown, so the next page received starts a new list. */
    fun clearAdapter() {
        raftsAdapter = null
        peopleAdapter = null
        activityAdapter = null
        // Without this, the old activity would come back with the next page, since
        // updateListWithActivity appends to this list.
        activityItems.clear()
        binding.sectionRecycler.adapter = null
        // Puts back a fresh scroll listener for the new list.
        initView()
    }

    /**
     * Maps the activity filter id to its button label. Any id other than the three listed shows
     * the all-activity label.
     */
    fun setFilterByType(filterType: Int) {
        binding.filterButton.setText(
            when (filterType) {
                ActivityType.INTERACTIONS.id -> R.string.interactions
                ActivityType.POSTS.id -> R.string.posts
                ActivityType.EVENTS.id -> R.string.events
                else -> R.string.all_activity
            }
        )
    }
}
