/*
 * Builds the badges screen from the fragment arguments. It decides between own and another user's
 * mode, wires the two list adapters, and switches tabs by toggling the two lists' visibility.
 * Three Koin view models serve it. Their flows are collected in the view's lifecycle scope, and
 * loading starts right after collection is set up.
 */
package com.dorralia.raftr.badges.isolated

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorralia.raftr.badges.isolated.availableBadges.AvailableBadgesAdapter
import com.dorralia.raftr.badges.isolated.availableBadges.AvailableBadgesState
import com.dorralia.raftr.badges.isolated.availableBadges.AvailableBadgesViewModel
import com.dorralia.raftr.badges.isolated.earnedBadges.EarnedBadgesAdapter
import com.dorralia.raftr.badges.isolated.earnedBadges.EarnedBadgesViewModel
import com.dorralia.raftr.databinding.FragmentIsolatedBadgesBinding
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The badges screen. With "user_pk", that user's earned badges; without, the own earned badges
 * (each with its profile switch and, where allowed, a LinkedIn share) and, on a second tab, the
 * badges still available ("earned_badges" true opens that tab).
 */
class IsolatedBadgesFragment : Fragment() {

    private lateinit var binding: FragmentIsolatedBadgesBinding
    private val viewModel: IsolatedBadgesViewModel by viewModel()
    private val earnedBadgesViewModel: EarnedBadgesViewModel by viewModel()
    private val availableBadgesViewModel: AvailableBadgesViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentIsolatedBadgesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An absent or non-positive user_pk becomes null, which means own mode. No argument reads
        // as 0 and turns into null, while user_pk 42 stays 42.
        viewModel.userPk = arguments?.getInt("user_pk", 0)?.takeIf { it > 0 }
        val own = viewModel.userPk == null
        // The adapter hands over (hidden, id) while the view model takes (id, hidden), so the
        // order is swapped here. The share lambda builds a LinkedIn add-certification link with
        // the badge name URL-encoded, so Top Rafter becomes Top%20Rafter.
        val earnedAdapter = EarnedBadgesAdapter(
            { hidden, id -> earnedBadgesViewModel.setBadgeHidden(id, hidden) },
            { badge ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.linkedin.com/profile/add?startTask=CERTIFICATION_NAME&name=" + Uri.encode(badge.name))))
            })
        // userMode is on only when viewing another user's badges.
        earnedAdapter.userMode = !own
        val availableAdapter = AvailableBadgesAdapter()
        binding.earnedList.adapter = earnedAdapter
        binding.availableList.adapter = availableAdapter
        binding.backButton.setOnClickListener { requireActivity().onBackPressed() }

        binding.tabLayout.visibility = if (own) View.VISIBLE else View.GONE
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // earned_badges only counts in own mode. For another user the tab bar is hidden and the
        // earned list always comes first.
        val availableFirst = own && arguments?.getBoolean("earned_badges") == true
        binding.tabLayout.getTabAt(if (availableFirst) 1 else 0)?.select()
        // Called directly because select() on the tab that is already selected fires
        // onTabReselected, not onTabSelected. Without this, choosing tab 0 would never run
        // showTab.
        showTab(if (availableFirst) 1 else 0)

        viewLifecycleOwner.lifecycleScope.launch {
            // Only the earned-badges state is handled, and collection stops when the view is
            // destroyed.
            viewModel.isolatedBadgesFlow.collect { state ->
                if (state is IsolatedBadgesState.OnEarnedBadgesReceived) earnedAdapter.updateList(state.badges, true)
            }
        }
        // Runs after userPk is assigned and after collection has started.
        viewModel.getEarnedBadges()
        if (own) {
            viewLifecycleOwner.lifecycleScope.launch {
                availableBadgesViewModel.availableBadgesFlow.collect { state ->
                    if (state is AvailableBadgesState.OnAvailableBadgesReceived) availableAdapter.updateList(state.badges)
                }
            }
            availableBadgesViewModel.getMyInProgressBadges()
        }
    }

    private fun showTab(position: Int) {
        binding.earnedList.visibility = if (position == 0) View.VISIBLE else View.GONE
        binding.availableList.visibility = if (position == 1) View.VISIBLE else View.GONE
    }
}
