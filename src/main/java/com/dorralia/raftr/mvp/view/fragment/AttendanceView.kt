/*
 * Builds a two-tab attendance screen for an event post, with a pending list and a completed list.
 * The event's window flags choose check-in fragments or check-out fragments, and a single search
 * box forwards each term to both tabs. If the post or its event is null, the pager gets no tabs
 * and no search callback, but colours, back navigation and tab selection are still set.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.HomeViewPagerAdapter
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.checkin.CheckInCompletedMembersFragment
import com.dorralia.raftr.checkin.CheckInMembersFragment
import com.dorralia.raftr.checkout.CheckOutCompletedMembersFragment
import com.dorralia.raftr.checkout.CheckOutMembersFragment
import com.dorralia.raftr.databinding.FragmentAttendanceBinding
import com.dorralia.raftr.utils.ColorHelper

class AttendanceView(baseFragment: BaseFragment?, private val binding: FragmentAttendanceBinding) : BaseFragmentView(baseFragment!!, binding.root) {

    fun initView(post: Post?, showAttended: Boolean) {
        val adapter = HomeViewPagerAdapter(fragment.childFragmentManager)
        post?.event?.let { event ->
            if (event.isPreCheckInWindow || event.isCheckInWindowOpen) {
                val checkInMembersFragment = CheckInMembersFragment.newInstance(post)
                val checkedInMembersFragment = CheckInCompletedMembersFragment.newInstance(post)
                adapter.addFragment(checkInMembersFragment, activity.getString(R.string.pending))
                adapter.addFragment(checkedInMembersFragment, activity.getString(R.string.checked_in))
                // Each search term goes to both tab fragments, so switching tabs shows results
                // already filtered.
                binding.search.setSearchCallback { searchTerm ->
                    checkInMembersFragment.searchMembers(searchTerm)
                    checkedInMembersFragment.searchMembers(searchTerm)
                }
            } else {
                val checkOutMembersFragment = CheckOutMembersFragment.newInstance(post)
                val checkedOutMembersFragment = CheckOutCompletedMembersFragment.newInstance(post)
                adapter.addFragment(checkOutMembersFragment, activity.getString(R.string.pending))
                adapter.addFragment(checkedOutMembersFragment, activity.getString(R.string.checked_out))
                binding.search.setSearchCallback { searchTerm ->
                    checkOutMembersFragment.searchMembers(searchTerm)
                    checkedOutMembersFragment.searchMembers(searchTerm)
                }
            }
        }
        binding.tabLayout.setSelectedTabIndicatorColor(Color.parseColor(ColorHelper.getPrimaryColor()))
        // Unselected tabs are grey and the selected tab uses the community primary colour,
        // matching the indicator above.
        binding.tabLayout.setTabTextColors(ContextCompat.getColor(binding.root.context, R.color.grey), Color.parseColor(ColorHelper.getPrimaryColor()))
        binding.attendanceViewpager.adapter = adapter
        // This runs after the adapter is assigned, so the tabs are built from the adapter's
        // titles.
        binding.tabLayout.setupWithViewPager(binding.attendanceViewpager)
        binding.backButton.setOnClickListener { v -> activity.onBackPressed() }

        // Index 1 is the second fragment added, the checked-in or checked-out list, so
        // showAttended opens on the completed members.
        if (showAttended) {
            binding.attendanceViewpager.currentItem = 1
        }
    }
}
