/*
 * Shows the user's own community profile: a header with editable details and social links, and
 * sections for badges, rafts, followers and activity. Badge content arrives as
 * CommunityProfileState values from the activity-scoped view model's profileFlow. The other
 * sections are filled by public update and hide methods that outside code calls on this fragment.
 * Clicks do not navigate directly; they post events on the inherited bus, except for the badge
 * screen, which is reached through the navigation controller. The two callbacks passed to
 * newInstance let a host handle joining a raft and finding friends.
 */
package com.dorralia.raftr.profile

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.ExplorePeopleAdapter
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.api.entities.Activity
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentCommunityProfileBinding
import com.dorralia.raftr.events.userprofile.EditProfileEvent
import com.dorralia.raftr.events.userprofile.ExploreRaftsClickedEvent
import com.dorralia.raftr.events.userprofile.OpenAllActivityEvent
import com.dorralia.raftr.events.userprofile.OpenAllFriendsEvent
import com.dorralia.raftr.events.userprofile.OpenDiscordEvent
import com.dorralia.raftr.events.userprofile.OpenFacebookEvent
import com.dorralia.raftr.events.userprofile.OpenInstagramEvent
import com.dorralia.raftr.events.userprofile.OpenLinkedinEvent
import com.dorralia.raftr.events.userprofile.OpenSnapchatEvent
import com.dorralia.raftr.events.userprofile.OpenTikTokEvent
import com.dorralia.raftr.events.userprofile.OpenTwitterEvent
import com.dorralia.raftr.events.userprofile.OpenYoutubeEvent
import com.dorralia.raftr.events.userprofile.SeeAllRaftsEvent
import com.dorralia.raftr.events.userprofile.ToggleDetailsVisibilityEvent
import com.dorralia.raftr.profile.adapter.BadgesAdapter
import com.dorralia.raftr.profile.adapter.InProgressBadgesAdapter
import com.dorralia.raftr.profile.adapter.ProfileActivityAdapter
import com.dorralia.raftr.profile.adapter.RaftCardsAdapter
import com.dorralia.raftr.profile.adapter.UserDetailsAdapter
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ThemeUtils.Companion.setBackgroundTintListColor
import com.dorralia.raftr.utils.ThemeUtils.Companion.setTextColor
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class CommunityProfileFragment : BaseFragment() {

    /**
     * Kept across view recreation. onCreateView only inflates when this is null, so a new view
     * reuses the same binding and root, and setupUI has to guard against adding decorations and
     * listeners twice.
     */
    private var binding: FragmentCommunityProfileBinding? = null
    private var callbackFindFriends: (() -> Unit)? = null
    private var callbackJoinRaft: ((Int, Raft) -> Unit)? = null
    /**
     * Scoped to the hosting activity through Koin, so this fragment shares one view model instance
     * with anything else in that activity that asks for it.
     */
    override val viewModel: CommunityProfileViewModel by activityViewModel()
    private var followersAdapter: ExplorePeopleAdapter? = null
    /**
     * Built once with the fragment. Join taps are forwarded through onJoinRaft to the
     * callbackJoinRaft given to newInstance.
     */
    private var raftsAdapter: RaftCardsAdapter = RaftCardsAdapter { position: Int, raft: Raft ->
        onJoinRaft(position, raft)
    }

    private var badgesAdapter = BadgesAdapter()
    private var inProgressBadgesAdapter = InProgressBadgesAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated only once per fragment instance; later calls return the same
        // root view.
        if (binding == null) {
            binding = FragmentCommunityProfileBinding.inflate(inflater, container, false)
        }
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection starts before getMyBadges is called. The badge states it asks for are handled
        // when they come through profileFlow, not as a return value.
        observeProfileState()
        setupUI()
        viewModel.getMyBadges()
    }

    /**
     * Applies theme colors and click listeners, then wires adapters, decorations and scroll
     * listeners onto the binding. It then calls setupTooltip, which may show the first-run
     * tooltip.
     */
    private fun setupUI() {
        setTheme()
        binding?.let {
            val raftsLayout = it.raftsList.layoutManager
            val raftsScrollListener = object : EndlessRecyclerViewScrollListener(raftsLayout) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                }
            }
            val followersLayout = it.followersList.layoutManager
            val followersScrollListener = object : EndlessRecyclerViewScrollListener(followersLayout) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                }
            }
            it.raftsList.adapter = raftsAdapter
            val decoration = DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
            val dividerDrawable: Drawable? = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.courses_divider
            )
            if (dividerDrawable != null) decoration.setDrawable(dividerDrawable)
            // With the binding reused, a badges list that already has a decoration means this
            // setup has run before. Adding the divider or the scroll listeners again would stack
            // duplicates.
            val firstSetup = it.badgesList.itemDecorationCount == 0
            if (firstSetup) it.badgesList.addItemDecoration(decoration)
            it.badgesList.adapter = badgesAdapter
            it.inProgressBadgesList.adapter = inProgressBadgesAdapter
            it.seeAllBadgesButton.setOnClickListener {
                onShowAllBadgesClicked()
            }

            if (firstSetup) {
                it.raftsList.addOnScrollListener(raftsScrollListener)
                it.followersList.addOnScrollListener(followersScrollListener)
            }

            it.seeAllFollowers.setOnClickListener { onAllFollowersClicked(section = "FOLLOWERS_FOLLOWING") }
            it.seeAllRafts.setOnClickListener { onAllRaftsClicked("RAFTS") }
            // Forces the own-profile header layout: follow and message are hidden and only edit is
            // shown.
            it.followButton.visibility = View.GONE
            it.messageButton.visibility = View.GONE
            it.editButton.visibility = View.VISIBLE
            it.instagramButton.setOnClickListener { onInstagramClicked() }
            it.youtubeButton.setOnClickListener { onYoutubeClicked() }
            it.linkedinButton.setOnClickListener { onLinkedInClicked() }
            it.twitterButton.setOnClickListener { onTwitterClicked() }
            // Discord and TikTok post their events inline. The other networks post through
            // one-line helper methods, and the result is the same.
            it.discordButton.setOnClickListener { bus.post(OpenDiscordEvent()) }
            it.tiktokButton.setOnClickListener { bus.post(OpenTikTokEvent()) }
            it.facebookButton.setOnClickListener { onFacebookClicked() }
            it.snapchatButton.setOnClickListener { onSnapchatClicked() }
            it.seeAllActivity.setOnClickListener { onAllActivityClicked() }
            setupTooltip(it)
        }
    }

    /**
     * Records the analytics event first, then navigates with an empty argument bundle.
     */
    private fun onShowAllBadgesClicked() {
        trackBadgeAction()
        val args = Bundle()
        findNavController().navigate(
            R.id.action_myProfileFragment_to_isolatedBadgesFragment,
            args
        )
    }

    private fun trackBadgeAction() {
        Analytics.with(requireContext())
            .track(TrackProfile.onBadgeAction(profile, "SELF", "EXPLORE"))
    }

    private fun observeProfileState() {
        // Launched in the view lifecycle scope. repeatOnLifecycle cancels collection when the
        // fragment drops below STARTED and restarts it when it returns, so each start collects
        // profileFlow again.
        viewLifecycleOwner.lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.profileFlow.collect { state ->
                    handleCommunityProfileState(state)
                }
            }
        }
    }

    /**
     * Maps each badge state to the matching section update. The empty and hide states override
     * whatever badge lists were shown before.
     */
    private fun handleCommunityProfileState(state: CommunityProfileState) {
        when(state) {
            is CommunityProfileState.OnEarnedBadgesReceived -> onEarnedBadgesReceived(state.badges, state.count)
            is CommunityProfileState.OnInProgressBadgesReceived -> onInProgressBadgesReceived(state.badges)
            is CommunityProfileState.OnEmptyBadges -> onEmptyBadgesReceived()
            is CommunityProfileState.OnHideBadges -> onHideBadges()
        }
    }

    /**
     * Hides the whole badges section, including the empty-state message and both lists.
     */
    private fun onHideBadges() {
        binding?.badgesSection?.visibility = View.GONE
    }

    private fun onEmptyBadgesReceived() {
        setEmptyBadgesSection()
    }

    /**
     * An empty list is ignored here, so the section keeps its previous state. Emptiness is
     * signalled by a separate OnEmptyBadges state instead.
     */
    private fun onInProgressBadgesReceived(badges: List<Badge>) {
        if (badges.isNotEmpty()) {
            hideEmptyBadgesSection()
            showInProgressBadgesList()
            inProgressBadgesAdapter.updateList(badges, true)
        }
    }

    /**
     * Like in-progress badges, a non-empty list clears the empty-state message and reveals its own
     * list. count is the total earned, which can be larger than the list passed in.
     */
    private fun onEarnedBadgesReceived(badges: List<Badge>, count: Int) {
        if (badges.isNotEmpty()) {
            hideEmptyBadgesSection()
            showEarnedBadgesList()
            badgesAdapter.updateList(badges, true)
            // For example, with count 9 the label reads the plus_x_more string with 3. With count
            // 6 or less the label is hidden.
            if (count > MAX_BADGES_TO_SHOW) {
                binding?.let {
                    it.extraBadgesCount.visibility = View.VISIBLE
                    it.extraBadgesCount.text = getString(R.string.plus_x_more, count - MAX_BADGES_TO_SHOW)
                }
            } else {
                binding?.extraBadgesCount?.visibility = View.GONE
            }

        }
    }

    /**
     * These accessors expose section views to callers. They return null only while no binding has
     * been inflated yet.
     */
    fun getBadgesView(): View? {
        return binding?.badgesSection
    }

    fun getFollowingAndFollowersView(): View? = binding?.profileFollowers
    fun getMyRaftsView(): View? = binding?.profileRafts
    fun getMyActivityView(): View? = binding?.profileActivity
    fun getEditProfileView(): View? = binding?.editButton

    /**
     * Fills the header from a profile. This covers the sparse-profile tooltip, the details list
     * with its collapse toggle, and the social buttons. It does nothing before the binding exists.
     */
    fun loadProfileInformation(profile: Profile) {
        binding?.let {
            // Reuses the same tooltipDetails container as setupTooltip, replacing its texts and
            // hiding its image. Its button opens editing and hides the tooltip, but it does not
            // set the viewed flag.
            if (isHeaderTooltipVisible(profile)) {
                it.tooltipDetails.visibility = View.VISIBLE
                it.tooltipView.let { tooltip ->
                    tooltip.tooltipTitle.setText(R.string.looking_a_little_empty)
                    tooltip.tooltipDescription.setText(R.string.engage_description)
                    tooltip.tooltipButton.setText(R.string.add_details)
                    tooltip.tooltipButton.setOnClickListener { _ ->
                        onEditButtonClicked()
                        it.tooltipDetails.visibility = View.GONE
                    }
                    tooltip.tooltipImage.visibility = View.GONE
                }
            }

            // A new details adapter is built on every call. Phone entries in it dial through
            // onPhoneClicked.
            val detailsAdapter = UserDetailsAdapter(profile) {
                onPhoneClicked(it)
            }
            detailsAdapter.updateList(profile)
            it.detailsList.adapter = detailsAdapter

            // Toggles by reading the list's current visibility. When the list opens, the end icon
            // becomes ic_remove_solid; when it closes, ic_add_solid. The event carries the new
            // visibility.
            it.detailsTitle.setOnClickListener { _ ->
                val visible = it.detailsList.isVisible
                val visibleDirection = !visible
                if (!visible) {
                    it.detailsTitle.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_user_default_solid,
                        0,
                        R.drawable.ic_remove_solid,
                        0
                    )
                } else {
                    it.detailsTitle.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_user_default_solid,
                        0,
                        R.drawable.ic_add_solid,
                        0
                    )
                }
                // The list goes to the opposite of the state read when the click began.
                it.detailsList.visibility = if (visible) View.GONE else View.VISIBLE
                bus.post(ToggleDetailsVisibilityEvent(visibleDirection))
            }

            // Set to true once any network has a non-empty handle. It decides afterwards whether
            // the container stays visible.
            var socialIconsVisihility = false
            // The container is shown as soon as socialMedia exists. Each button is shown only when
            // its handle is non-null and non-empty.
            if (profile.socialMedia != null) {
                it.socialNetworksContainer.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(profile.socialMedia.twitter)) {
                    it.twitterButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.twitterButton.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.socialMedia.youtube)) {
                    it.youtubeButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.youtubeButton.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.socialMedia.facebook)) {
                    it.facebookButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.facebookButton.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.socialMedia.linkedin)) {
                    it.linkedinButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.linkedinButton.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.socialMedia.snapchat)) {
                    it.snapchatButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.snapchatButton.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.socialMedia.instagram)) {
                    it.instagramButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.instagramButton.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.socialMedia.discord)) {
                    it.discordButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.discordButton.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.socialMedia.tiktok)) {
                    it.tiktokButton.visibility = View.VISIBLE
                    socialIconsVisihility = true
                } else {
                    it.tiktokButton.visibility = View.GONE
                }
            }

            // This also covers a null socialMedia: the flag stays false and the container is
            // hidden.
            if (!socialIconsVisihility) {
                it.socialNetworksContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Counts how many of eight profile facts are filled in. The tooltip is wanted when at most one
     * is present.
     */
    private fun isHeaderTooltipVisible(profile: Profile): Boolean {
        var count = if (profile.residenceLocation != null) 1 else 0
        count += if (profile.nativeLocation != null) 1 else 0
        // Graduation counts only when the year is positive and a home community is also set. A
        // year alone adds nothing.
        count += if (profile.graduationYear > 0 &&
            profile.homeCommunity != null) 1 else 0
        count += if (!profile.jobTitle.isNullOrEmpty()) 1 else 0
        count += if (!profile.jobDepartment.isNullOrEmpty()) 1 else 0
        count += if (profile.company != null) 1 else 0
        count += if (profile.industry != null) 1 else 0
        count += if (!profile.phones.isNullOrEmpty()) 1 else 0
        // For example, a profile with only a residence location and a job title scores 2 and gets
        // no tooltip, while one with only phones scores 1 and gets it.
        return count <= 1
    }

    private fun onEditButtonClicked() {
        bus.post(EditProfileEvent())
    }

    private fun onPhoneClicked(phone: String) {
        requireContext().startActivity(IntentUtils.getPhoneIntent(phone))
    }

    private fun onInstagramClicked() {
        bus.post(OpenInstagramEvent())
    }

    private fun onYoutubeClicked() {
        bus.post(OpenYoutubeEvent())
    }

    private fun onTwitterClicked() {
        bus.post(OpenTwitterEvent())
    }

    private fun onLinkedInClicked() {
        bus.post(OpenLinkedinEvent())
    }

    private fun onFacebookClicked() {
        bus.post(OpenFacebookEvent())
    }

    private fun onSnapchatClicked() {
        bus.post(OpenSnapchatEvent())
    }

    private fun onExploreRaftsClicked() {
        bus.post(ExploreRaftsClickedEvent())
    }

    private fun onAllActivityClicked() {
        bus.post(OpenAllActivityEvent())
    }

    /**
     * initialTab defaults to null, so setupUI only supplies the section source,
     * "FOLLOWERS_FOLLOWING".
     */
    private fun onAllFollowersClicked(initialTab: String? = null, section: String) {
        bus.post(
            OpenAllFriendsEvent(
                initialTab = initialTab,
                sectionSource = section
            )
        )
    }

    private fun onAllRaftsClicked(section: String) {
        bus.post(SeeAllRaftsEvent(section))
    }

    /**
     * Replaces the raft cards with the given list. On the initial fetch it can also reveal a
     * discovery nudge that leads to exploring rafts.
     */
    fun updateRaftsList(
        isInitialFetch: Boolean,
        rafts: List<Raft>
    ) {
        binding?.let {
            // The nudge appears only on the initial fetch with zero or one raft. This method never
            // hides it again.
            if (isInitialFetch && (rafts.isEmpty() || rafts.size <= 1)) {
                it.tooltipRafts.root.visibility = View.VISIBLE
                it.tooltipRafts.nudgeHomeTitle.setText(R.string.discover_rafts_to_join)
                it.tooltipRafts.nudgeHomeMessage.setText(R.string.discover_rafts_description)
                it.tooltipRafts.nudgeHomeDiscover.setText(R.string.discover)
                it.tooltipRafts.nudgeHomeImage.setImageResource(R.drawable.ic_manage_solid)
                it.tooltipRafts.nudgeHomeDiscover.setOnClickListener {
                    onExploreRaftsClicked()
                }
            }
            it.raftsList.visibility = View.VISIBLE
            raftsAdapter.updateList(rafts)
            // See all is shown only while the adapter holds at least one card.
            it.seeAllRafts.isVisible = raftsAdapter.itemCount != 0
        }
    }

    fun hideRaftsSection() {
        binding?.profileRafts?.visibility = View.GONE
    }

    /**
     * The first call after creation or after clearAdapters builds the adapter from the profiles,
     * with the invite-friends option on. Later calls append to the existing adapter instead of
     * replacing it.
     */
    fun updateFollowersList(profiles: List<Profile>) {
        binding?.let {

            when (followersAdapter) {
                null -> {
                    followersAdapter = ExplorePeopleAdapter(requireContext(), profiles) {
                        onFindFriends()
                    }
                    followersAdapter?.showInviteFriends = true
                    it.followersList.adapter = followersAdapter
                }
                else -> followersAdapter?.addPeople(profiles)
            }
            // See all is hidden exactly when the adapter reports one item, and shown for any other
            // count.
            it.seeAllFollowers.isGone = followersAdapter?.itemCount == 1
        }
    }

    fun hideActivitySection() {
        binding?.profileActivity?.visibility = View.GONE
    }

    /**
     * A null list is treated as empty. A fresh adapter replaces the previous one on every call, so
     * nothing is appended.
     */
    fun updateActivityList(activity: List<Activity>?) {
        binding?.let {

            // Zero or one activity reveals the nudge. As in updateRaftsList, nothing here hides it
            // again.
            if (activity == null || activity.isEmpty() || activity.size <= 1) {
                it.tooltipActivity.root.visibility = View.VISIBLE
                it.tooltipActivity.nudgeHomeTitle.setText(R.string.looking_a_little_empty)
                it.tooltipActivity.nudgeHomeMessage.setText(R.string.interactions_description)
                it.tooltipActivity.nudgeHomeDiscover.setText(R.string.explore_rafts)
                it.tooltipActivity.nudgeHomeImage.setImageResource(R.drawable.ic_content_solid)
                it.tooltipActivity.nudgeHomeDiscover.setOnClickListener {
                    onExploreRaftsClicked()
                }
            }

            val adapter = ProfileActivityAdapter()
            adapter.updateList(activity ?: emptyList())
            it.activityList.adapter = adapter
        }
    }

    /**
     * Shows the loading placeholder and hides both the header and the content. hideLoadingView
     * reverses exactly these three views.
     */
    fun setLoadingView() {
        binding?.let {
            it.loading.loadingProfileView.visibility = View.VISIBLE
            it.profileContentView.visibility = View.GONE
            it.headerContentView.visibility = View.GONE
        }
    }

    fun hideLoadingView() {
        binding?.let {
            it.loading.loadingProfileView.visibility = View.GONE
            it.profileContentView.visibility = View.VISIBLE
            it.headerContentView.visibility = View.VISIBLE
        }
    }

    /**
     * Dropping the followers adapter makes the next updateFollowersList build and attach a new
     * one. The rafts adapter is kept and only emptied.
     */
    fun clearAdapters() {
        followersAdapter = null
        raftsAdapter.clear()
    }

    /**
     * The callbacks live only in fields set by newInstance, not in the arguments bundle. When they
     * are null, join and find-friends taps do nothing.
     */
    private fun onJoinRaft(position: Int, raft: Raft) {
        callbackJoinRaft?.invoke(position, raft)
    }

    private fun onFindFriends() {
        callbackFindFriends?.invoke()
    }

    /**
     * Sets the edit click listener as well as colors, so skipping this call would leave the edit
     * button inactive. Every tint comes from ColorHelper's primary color, and the edit button and
     * details background use its ten-percent variant.
     */
    fun setTheme() {
        binding?.let {
            it.editButton.setOnClickListener { onEditButtonClicked() }

            setBackgroundTintListColor(
                it.facebookButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.instagramButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.linkedinButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.snapchatButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.twitterButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.youtubeButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.discordButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.tiktokButton,
                ColorHelper.getPrimaryColor()
            )
            setTextColor(
                it.seeAllFollowers,
                ColorHelper.getPrimaryColor()
            )
            setTextColor(
                it.seeAllRafts,
                ColorHelper.getPrimaryColor()
            )
            setTextColor(
                it.seeAllActivity,
                ColorHelper.getPrimaryColor()
            )
            // The edit button pairs the ten-percent primary background with primary text.
            setBackgroundTintListColor(
                it.editButton,
                ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor())
            )
            setTextColor(
                it.editButton,
                ColorHelper.getPrimaryColor()
            )
            setBackgroundTintListColor(
                it.detailsContainer,
                ColorHelper.getTenPercentColor(ColorHelper.getPrimaryColor())
            )
            setTextColor(it.seeAllBadgesButton, ColorHelper.getPrimaryColor())
        }
    }

    fun updateRaft(raft: Raft) {
        raftsAdapter.updateRaft(raft)
    }

    /**
     * Shows the first-run tooltip until its button is tapped once. The tap stores the viewed flag
     * in sharedPreferences and hides the tooltip, so later setups skip it.
     */
    private fun setupTooltip(binding: FragmentCommunityProfileBinding) {
        val tooltip = binding.tooltipDetails
        if (!sharedPreferences.getCommunityProfileTooltipViewed()) {
            tooltip.visibility = View.VISIBLE
            binding.tooltipView.let { tooltipView ->
                tooltipView.tooltipTitle.text = getString(R.string.my_community_profile)
                tooltipView.tooltipDescription.text = getString(R.string.community_profile_tooltip_description)
                tooltipView.tooltipImage.setImageResource(R.drawable.ic_community_solid)
                // Tints the icon black with SRC_IN, keeping the drawable's shape and replacing its
                // colors.
                tooltipView.tooltipImage.setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.black
                    ), PorterDuff.Mode.SRC_IN
                )
                tooltipView.tooltipButton.setOnClickListener {
                    sharedPreferences.setCommunityProfileTooltipViewed(true)
                    tooltip.visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        TODO("Not yet implemented")
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    /**
     * Empty state: the section stays visible with its icon and message, both badge lists are
     * hidden, and the button label switches to explore_badges.
     */
    private fun setEmptyBadgesSection() {
        binding?.let {
            it.badgesSection.visibility = View.VISIBLE
            it.badgesIcon.visibility = View.VISIBLE
            it.emptyBadgesMessage.visibility = View.VISIBLE
            it.iconSpacer.visibility = View.VISIBLE
            it.badgesList.visibility = View.GONE
            it.inProgressBadgesList.visibility = View.GONE
            it.seeAllBadgesButton.setText(R.string.explore_badges)
        }
    }

    /**
     * Undoes the empty state's icon, message and label, but leaves the section and list visibility
     * to the show helpers that follow it.
     */
    private fun hideEmptyBadgesSection() {
        binding?.let {
            it.badgesIcon.visibility = View.GONE
            it.emptyBadgesMessage.visibility = View.GONE
            it.iconSpacer.visibility = View.GONE
            it.seeAllBadgesButton.setText(R.string.see_all)
        }
    }

    /**
     * Makes sure the section itself is visible, since OnHideBadges or the empty state may have
     * changed it.
     */
    private fun showEarnedBadgesList() {
        binding?.let {
            it.badgesSection.visibility = View.VISIBLE
            it.badgesList.visibility = View.VISIBLE
        }
    }

    private fun showInProgressBadgesList() {
        binding?.let {
            it.badgesSection.visibility = View.VISIBLE
            it.inProgressBadgesList.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Earned badges beyond this number are summarized by the plus-count label rather than
         * listed.
         */
        private const val MAX_BADGES_TO_SHOW = 6

        /**
         * Hands the callbacks to the new instance directly and attaches an empty arguments bundle.
         */
        fun newInstance(
            callbackFindFriends: (() -> Unit)?,
            callbackJoinRaft: ((Int, Raft) -> Unit)?
        ): CommunityProfileFragment {
            val args = Bundle()
            val fragment = CommunityProfileFragment()
            fragment.callbackFindFriends = callbackFindFriends
            fragment.callbackJoinRaft = callbackJoinRaft
            fragment.arguments = args
            return fragment
        }
    }
}
