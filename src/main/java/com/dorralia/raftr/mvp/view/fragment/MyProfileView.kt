/*
 * Fills a profile screen from a Profile and routes header taps either to event-bus posts or to
 * starting the settings activity. It also builds a tabbed pager whose first page is a
 * CommunityProfileFragment, with an AcademicProfileFragment added only for communities that have
 * the campus app enabled. The list, loading and section methods hand their work to that community
 * fragment. That fragment is null until setUpViewPager runs, so calls made earlier, including the
 * forwarding at the end of loadProfileInformation, do nothing.
 */
package com.dorralia.raftr.mvp.view.fragment

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayoutMediator
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.SettingsActivity
import com.dorralia.raftr.adapters.PagerFragmentsAdapter
import com.dorralia.raftr.api.entities.Activity
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentView
import com.dorralia.raftr.campusapp.academicprofile.AcademicProfileFragment
import com.dorralia.raftr.databinding.FragmentMyProfileBinding
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.events.userprofile.OpenAllFriendsEvent
import com.dorralia.raftr.events.userprofile.SeeAllRaftsEvent
import com.dorralia.raftr.events.userprofile.SupportClickEvent
import com.dorralia.raftr.profile.CommunityProfileFragment
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.loadUsingSharp

/**
 * The find-friends and join-raft callbacks are not called here; setUpViewPager wraps them in
 * lambdas and hands them to the community fragment.
 */
class MyProfileView(
    fragment: BaseFragment, private val binding: FragmentMyProfileBinding,
    val callbackPostClicked: (post: Post) -> Unit,
    val callbackFindFriends: () -> Unit,
    val callbackJoinRaft: (position: Int, raft: Raft) -> Unit
) : BaseFragmentView(fragment, binding) {

    /**
     * Kotlin runs initializers and init blocks in textual order, so this block runs before the
     * fields below are assigned and must not read them.
     */
    init {
        setTheme()
        binding.backButton.setOnClickListener { onBackClicked() }
        binding.settingsButton.setOnClickListener { onSettingsButtonClicked() }
    }

    private var pagerFragmentsAdapter: PagerFragmentsAdapter? = null
    private var academicProfileFragment: AcademicProfileFragment? = null
    var communityProfileFragment: CommunityProfileFragment? = null

    private fun onBackClicked() {
        activity.onBackPressed()
    }

    private fun onSupportButtonClicked() {
        bus.post(SupportClickEvent())
    }

    private fun onSettingsButtonClicked() {
        val intent = Intent(activity, SettingsActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * The section string is passed unchanged as the event's raftsSection; the only caller in this
     * class passes "RAFT_COUNT".
     */
    private fun onAllRaftsClicked(section: String) {
        bus.post(
            SeeAllRaftsEvent(
                raftsSection = section
            )
        )
    }

    /**
     * Each call rebinds every header field and replaces the click listeners set by the previous
     * call, so it can be repeated whenever a fresh Profile arrives.
     */
    fun loadProfileInformation(profile: Profile) {
        val picUrl = profile.profileImage.url
        loadUsingSharp(
            picUrl,
            binding.header.profileImage,
            R.dimen.sharp_square_profile_size,
            activity
        )
        with(binding.header, {
            userName.text = profile.name
            raftsCount.text = profile.raftsFollowingCount.toString()
            followingCount.text = profile.followingCount.toString()
            followersCount.text = profile.followersCount.toString()
            // A container is hidden when its count is zero, so its click listener cannot fire. For
            // example, followersCount = 0 shows the text "0" but hides the whole followers
            // container.
            raftsContainer.visibility =
                if (profile.raftsFollowingCount > 0) View.VISIBLE else View.GONE
            followersContainer.visibility =
                if (profile.followersCount > 0) View.VISIBLE else View.GONE
            followingContainer.visibility =
                if (profile.followingCount > 0) View.VISIBLE else View.GONE

            raftsContainer.setOnClickListener {
                onAllRaftsClicked("RAFT_COUNT")
            }

            // Both friend containers post the same event type and differ only in the initial tab
            // and the section tag they send.
            followersContainer.setOnClickListener {
                onAllFollowersClicked(
                    "followers",
                    "FOLLOWER_COUNT"
                )
            }

            followingContainer.setOnClickListener {
                onAllFollowersClicked(
                    "following",
                    "FOLLOWING_COUNT"
                )
            }
        })

        // TextUtils.isEmpty is true for both null and "", so either one hides the bio view.
        if (!TextUtils.isEmpty(profile.bio)) {
            binding.header.userAboutMe.visibility = View.VISIBLE
            with(binding.header.userAboutMe, {
                // Without LinkMovementMethod, clickable spans in the marked-up bio would show but
                // would not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
                text = UIBuilder.getMarkedSpanned(
                    activity, bus, UIBuilder.getBioTextAfterUrl(
                        profile
                    )
                )
            })
        } else {
            binding.header.userAboutMe.visibility = View.GONE
        }

        // The community label, its arrow and the switcher listener are bound on every call,
        // whatever the other profile fields hold.
        binding.userCommunity.text = profile.activeCommunity.informalName
        ThemeUtils.setTextColor(
            binding.userCommunity,
            ColorHelper.backgroundColor
        )
        ThemeUtils.setImageTintColor(binding.communityArrow, ColorHelper.backgroundColor)
        binding.communityArrow.visibility = View.VISIBLE
        binding.communityContainer.setOnClickListener {
            bus.post(OpenCommunitySwitcherEvent())
        }

        // isNullOrEmpty hides the pronoun view for null or "", and its text is still assigned in
        // that case.
        binding.header.userPronoun.visibility =
            if (profile.pronoun.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.header.userPronoun.text = profile.pronoun

        // This only reaches the community fragment if setUpViewPager has already created it;
        // otherwise the profile is not forwarded.
        communityProfileFragment?.loadProfileInformation(profile)
    }

    /**
     * The forwarding methods from here down are no-ops while communityProfileFragment is null.
     */
    fun updateRaftsList(isInitialFetch: Boolean, rafts: List<Raft>) {
        communityProfileFragment?.updateRaftsList(isInitialFetch, rafts)
    }

    fun hideRaftsSection() {
        communityProfileFragment?.hideRaftsSection()
    }

    fun updateFollowersList(profiles: MutableList<Profile>) {
        communityProfileFragment?.updateFollowersList(profiles)
    }

    fun updateActivityList(activity: MutableList<Activity>?) {
        communityProfileFragment?.updateActivityList(activity)
    }

    fun hideActivitySection() {
        communityProfileFragment?.hideActivitySection()
    }

    fun updateRaft(raft: Raft) {
        communityProfileFragment?.updateRaft(raft)
    }

    fun clearAdapters() {
        communityProfileFragment?.clearAdapters()
    }

    fun setLoadingView() {
        communityProfileFragment?.setLoadingView()
    }

    fun hideLoadingView() {
        communityProfileFragment?.hideLoadingView()
    }

    /**
     * Both callers pass an explicit initialTab, so the null default is never used here.
     */
    private fun onAllFollowersClicked(initialTab: String? = null, section: String) {
        bus.post(
            OpenAllFriendsEvent(
                initialTab = initialTab,
                section = section
            )
        )
    }

    /**
     * Each call builds a new adapter and a new community fragment, replacing any earlier ones on
     * the pager and in communityProfileFragment.
     */
    fun setUpViewPager(ownProfile: Profile?) {
        initViewPagerAdapter()
        communityProfileFragment = CommunityProfileFragment.newInstance(
            {
                callbackFindFriends.invoke()
            },
            { position, raft ->
                callbackJoinRaft.invoke(position, raft)
            }
        )
        // The non-null assertion holds because the fragment was assigned on the line above.
        pagerFragmentsAdapter?.addFragment(
            communityProfileFragment!!,
            fragment.getString(R.string.community_profile)
        )

        // Tab visibility is only changed when the active community is known
        ownProfile?.activeCommunity?.let { activeCommunity ->
            if (activeCommunity.isCampusAppEnabled) {
                binding.tabLayout.visibility = View.VISIBLE
                academicProfileFragment = AcademicProfileFragment()
                pagerFragmentsAdapter?.addFragment(
                    academicProfileFragment!!,
                    fragment.getString(R.string.academic_profile)
                )
            } else {
                binding.tabLayout.visibility = View.GONE
            }
        }
        // The pages are added to an adapter that is already attached to the pager, so this
        // notification is what makes the pager show them.
        pagerFragmentsAdapter?.notifyDataSetChanged()
    }

    private fun initViewPagerAdapter() {
        pagerFragmentsAdapter = PagerFragmentsAdapter(fragment)
        binding.viewPager.adapter = pagerFragmentsAdapter
        // The mediator links tabs to pager positions and names each tab from the adapter title at
        // that position, for example position 1 gets the academic profile title.
        TabLayoutMediator(
            binding.tabLayout, binding.viewPager
        ) { tab, position ->
            tab.text = pagerFragmentsAdapter?.getTitle(position)
        }.attach()
    }

    fun setTheme() {
        // The support click listener is set here rather than in init, so each call to setTheme
        // sets it again.
        binding.supportButton.setOnClickListener { onSupportButtonClicked() }
        ThemeUtils.setImageTintColor(binding.backButton, ColorHelper.backgroundColor)
        ThemeUtils.setImageTintColor(binding.supportButton, ColorHelper.backgroundColor)
        ThemeUtils.setImageTintColor(binding.settingsButton, ColorHelper.backgroundColor)
        // Color.parseColor throws IllegalArgumentException if ColorHelper.primaryColor is not a
        // parseable color string.
        binding.tabLayout.setSelectedTabIndicatorColor(Color.parseColor(ColorHelper.primaryColor))
        // Unselected tabs use the grey resource color and the selected tab uses the primary color,
        // matching the indicator.
        binding.tabLayout.setTabTextColors(
            ContextCompat.getColor(binding.root.context, R.color.grey),
            Color.parseColor(ColorHelper.primaryColor)
        )
    }

    /**
     * The nudge and hideNotificationsNudge set the two views to opposite visibilities, so exactly
     * one of the animation and the container is visible after either call.
     */
    fun showNotificationsNudge() {
        with(binding.toolbarHeader, {
            notificationsAnimationView.visibility = View.VISIBLE
            notificationsContainer.visibility = View.GONE
        })
    }

    fun hideNotificationsNudge() {
        with(binding.toolbarHeader, {
            notificationsAnimationView.visibility = View.GONE
            notificationsContainer.visibility = View.VISIBLE
        })
    }
}
