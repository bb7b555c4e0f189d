/*
 * Shows a bottom sheet that lists communities and reports the one the user picks. The host passes
 * a list to setCommunities, and onViewCreated wraps that list in a CommunitiesFilterAdapter. A tap
 * on a row posts a FilterCommunityEvent on the bus and closes the sheet.
 */
package com.dorralia.raftr.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorralia.raftr.adapters.CommunitiesFilterAdapter
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.databinding.FragmentCommunitiesBottomSheetBinding
import com.dorralia.raftr.events.notifications.FilterCommunityEvent

class CommunityFilterBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentCommunitiesBottomSheetBinding
    /**
     * Starts empty, so a sheet shown without a call to setCommunities lists nothing.
     */
    private var communities: List<Community> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentCommunitiesBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter takes the list held at this moment, so setCommunities must run before the
        // view is created for it to have any effect.
        val adapter = CommunitiesFilterAdapter(communities)
        adapter.callbackSelectCommunity = { community -> onCommunitySelected(community) }
        binding.communitiesList.adapter = adapter
    }

    fun setCommunities(communitiesList: List<Community>) {
        communities = communitiesList
    }

    override fun getViewModel(): BaseViewModel? {
        return null
    }

    private fun onCommunitySelected(community: Community) {
        bus.post(FilterCommunityEvent(community))
        dismiss()
    }
}
