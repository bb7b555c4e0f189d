/*
 * Lets the user pick one of their joined communities in a fully expanded bottom sheet and reports
 * the pick over the app's event bus. Searches are not filtered locally: each query clears the list
 * and posts a SearchCommunitiesEvent, and setCommunities replaces the list and rebuilds the
 * adapter. Done posts a SelectedMemberCommunityEvent holding the chosen community or null, then
 * closes the sheet. The fragment stays registered on the bus from onCreate to onDestroy.
 */
package com.dorralia.raftr.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.MemberCommunitiesAdapter
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.databinding.FragmentItemSelectionBottomSheetBinding
import com.dorralia.raftr.events.createmessage.SearchCommunitiesEvent
import com.dorralia.raftr.events.createmessage.SelectedMemberCommunityEvent
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils

/**
 * currentlyActivePk marks the community to preselect, and joinedCommunities is replaced whenever
 * setCommunities is called.
 */
class MemberCommunitiesBottomSheetFragment(private val currentlyActivePk: Int? = null, private var joinedCommunities: List<Community> = emptyList()) : BottomSheetDialogFragment() {

    private lateinit var binding: FragmentItemSelectionBottomSheetBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BusProvider.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The listener expands the sheet each time the dialog is shown, so it opens at full height
        // instead of its collapsed peek height.
        dialog!!.setOnShowListener { dialogInterface ->
            val sheetBottom = (dialogInterface as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(sheetBottom!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        binding = FragmentItemSelectionBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates from saved state has lost its communities, so it
        // closes at once.
        if (savedInstanceState != null) {
            dismiss()
            return
        }
        ThemeUtils.setImageTintColor(binding.backButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setTextColor(binding.doneButton, ColorHelper.getPrimaryColor())
        setUpAdapter()
        binding.search.setSearchCallback { query -> searchMembers(query) }
        binding.backButton.setOnClickListener { dismiss() }
    }

    private fun searchMembers(query: String) {
        // Clearing the adapter empties the list until setCommunities supplies results for the
        // query.
        binding.itemList.adapter = null
        BusProvider.getInstance().post(SearchCommunitiesEvent(query))
    }

    /**
     * Returns from the whole function on the first match. With three communities and the active
     * one at index 1, the result is 2. With only one community, a match gives 0. A null pk or no
     * match also gives 0.
     */
    private fun getCurrentlyActivePosition(
        joinedCommunities: List<Community>,
        currentlyActivePk: Int?
    ): Int {

        joinedCommunities.forEachIndexed { index, community ->
            if (currentlyActivePk != null) {
                if (community.pk == currentlyActivePk) {
                    return if (joinedCommunities.size > 1) {
                        index + 1
                    } else {
                        index
                    }
                }
            }
        }

        return 0

    }

    private fun setUpAdapter() {
        if (joinedCommunities.isNotEmpty()) {
            binding.doneButton.visibility = View.VISIBLE

            val adapter = MemberCommunitiesAdapter(
                requireContext(), joinedCommunities,
                getCurrentlyActivePosition(
                    joinedCommunities,
                    currentlyActivePk
                )
            )
            binding.itemList.adapter = adapter
            binding.doneButton.setOnClickListener {
                BusProvider.getInstance().post(
                    SelectedMemberCommunityEvent(
                        if (adapter.selected != -1) joinedCommunities[adapter.selected] else null
                    )
                )
                dismiss()
            }
        } else {
            // With no communities the Done button is hidden, so no selection event can be posted.
            binding.doneButton.visibility = View.GONE
        }
    }

    /**
     * This reads binding through setUpAdapter, so it needs the view to exist already.
     */
    fun setCommunities(communities: List<Community>){
        joinedCommunities = communities
        setUpAdapter()
    }
}
