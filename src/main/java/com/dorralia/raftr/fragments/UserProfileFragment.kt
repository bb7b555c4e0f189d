/*
 * Shows another user's profile page and handles what the user can do from it: leaving or joining
 * rafts, viewing badges, opening socials, and moving to related screens. The layout binding is
 * inflated in onCreateViewEvent and must exist before setPresenterInstance, because it passes that
 * binding to UserProfileView. After that, onViewCreated reads the user from the arguments and
 * hands it to the presenter. States from the shared ProfileViewModel flow are sent to badge and
 * counter views or forwarded to the presenter. Raft membership taps go through joinRaftClicked,
 * which picks a confirmation dialog before any view model call is made. Each navigate method packs
 * a Bundle with keys the target screen reads and fires a Navigation action from this fragment.
 */
package com.dorralia.raftr.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.databinding.FragmentUserProfileBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.explore.NotificationsNudgeClickEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.fragment.SearchResultsModel
import com.dorralia.raftr.mvp.model.fragment.UserProfileModel
import com.dorralia.raftr.mvp.presenter.fragment.UserProfilePresenter
import com.dorralia.raftr.mvp.view.fragment.UserProfileView
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.profile.Badge
import com.dorralia.raftr.profile.ProfileState
import com.dorralia.raftr.profile.ProfileViewModel
import com.dorralia.raftr.profile.adapter.BadgesAdapter
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ViewUtils
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Fragment behind the other-user profile screen. It connects the presenter, the shared
 * ProfileViewModel and Navigation actions, and tracks analytics for each user action.
 */
@Suppress("MemberVisibilityCanBePrivate")
class UserProfileFragment : BaseFragment() {

    /**
     * Koin's sharedViewModel takes this ProfileViewModel from the hosting activity's ViewModel
     * store, so its flow and calls are shared with other fragments of the same activity.
     */
    override val viewModel: ProfileViewModel by sharedViewModel()
    private lateinit var binding: FragmentUserProfileBinding
    /**
     * Badge list adapter, attached to badgesList in setupUI and refilled by onUserBadgesReceived.
     */
    private var badgesAdapter = BadgesAdapter()
    /**
     * Set only by setPresenterInstance. Every use goes through a safe call, so calls made before
     * it is set are silently skipped.
     */
    private var presenter: UserProfilePresenter? = null
    /**
     * Null until the presenter reports a loaded profile through onProfileLoaded. getPageName and
     * onShowAllBadgesClicked fall back to their no-profile behaviour while it is null.
     */
    private var userProfile: Profile? = null

    override fun onCreateViewEvent(inflater: LayoutInflater,
                                   container: ViewGroup?,
                                   savedInstanceState: Bundle?): View {

        // attachToParent is false because the fragment framework adds the returned root view to
        // the container itself.
        binding = FragmentUserProfileBinding.inflate(inflater, container, false)

        return binding.root
    }

    private fun observeProfileState() {
        // launchWhenStarted on the view lifecycle scope pauses collection while the view is below
        // STARTED and cancels it when the view is destroyed. This keeps state from touching a dead
        // binding.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.profileFlow.collect { state -> handleProfileState(state) }
        }
    }

    /**
     * Sends each ProfileState to its UI handler. All four membership outcomes (leave, request,
     * cancel request, join) are handled the same way: the changed raft goes to the presenter.
     * States not listed fall into the empty else branch and are ignored.
     */
    internal fun handleProfileState(state: ProfileState) {
        when (state) {
            is ProfileState.NotificationsCountReceived -> {
                updateNotificationsCounter(state.count)
            }
            is ProfileState.OnLeaveRaftSuccess -> {
                onRaftMembershipChangeSuccess(state.raft)
            }
            is ProfileState.OnRequestToJoinRaft -> {
                onRaftMembershipChangeSuccess(state.raft)
            }
            is ProfileState.OnCancelRequestToJoinRaft -> {
                onRaftMembershipChangeSuccess(state.raft)
            }
            is ProfileState.OnJoinRaft -> {
                onRaftMembershipChangeSuccess(state.raft)
            }
            is ProfileState.OnRaftsCountReceived -> {
                onRaftsCountReceived(state.raftsCount)
            }
            is ProfileState.OnUserBadgesReceived -> {
                onUserBadgesReceived(state.badges, state.count)
            }
            else -> {
            }
        }
    }

    /**
     * A count above zero shows the badges section and fills the adapter. The extra label appears
     * only when count exceeds MAX_BADGES_TO_SHOW. For example, count 9 gives plus_x_more formatted
     * with 9 - 6 = 3, while count 6 hides the label. A count of zero or below hides the whole
     * section.
     */
    private fun onUserBadgesReceived(badges: List<Badge>, count: Int) {
        when {
            count > 0 -> {
                binding.profileHeader.badgesSection.visibility = View.VISIBLE
                badgesAdapter.updateList(badges, true)

                if (count > MAX_BADGES_TO_SHOW) {
                    binding.profileHeader.extraBadgesCount.visibility = View.VISIBLE
                    binding.profileHeader.extraBadgesCount.text =
                            getString(R.string.plus_x_more, count - MAX_BADGES_TO_SHOW)
                }
                else {
                    binding.profileHeader.extraBadgesCount.visibility = View.GONE
                }
            }
            else -> {
                binding.profileHeader.badgesSection.visibility = View.GONE
            }
        }
    }

    /**
     * Forwards the joined-rafts count from the view model to the presenter, which holds the views.
     */
    private fun onRaftsCountReceived(raftsCount: Int) {
        presenter?.updateRaftsCount(raftsCount)
    }

    /**
     * Shared handler for every successful membership change, so the presenter can redraw that raft
     * with its new state.
     */
    private fun onRaftMembershipChangeSuccess(raft: Raft) {
        presenter?.updateRaft(raft)
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        // Builds the presenter. The view gets the binding, the people-search action and the
        // membership-tap callback. The presenter gets callbacks for social links, profile load and
        // section open/close. This reads the lateinit binding, so onCreateViewEvent must have run
        // first or an UninitializedPropertyAccessException is thrown.
        val presenter = UserProfilePresenter(
                UserProfileModel(),
                UserProfileView(
                        this,
                        binding,
                        { navigateToSearchResultsPeopleFilter() },
                        { _: Int, raft: Raft -> joinRaftClicked(raft) },
                        sharedPreferences.ownProfile),
                activityPresenter,
                { social, profile -> onOpenSocial(social, profile) },
                { profile -> onProfileLoaded(profile) },
                { section, profile -> onSectionOpened(section, profile) },
                { section, profile -> onSectionClosed(section, profile) })

        // Kept in a field so that view model results, nudges and onViewCreated can reach the
        // presenter later.
        this.presenter = presenter

        return presenter
    }

    private fun onSectionOpened(section: String, otherProfile: Profile) {
        // Records the viewer's own profile, the viewed profile and the section name.
        // onSectionClosed sends the matching close event.
        Analytics.with(requireContext()).track(TrackProfile.onSectionOpened(
                profile, otherProfile, section))
    }

    private fun onSectionClosed(section: String, otherProfile: Profile) {
        Analytics.with(requireContext()).track(TrackProfile.onSectionClosed(
                profile, otherProfile, section))
    }

    /**
     * Stores the profile before tracking, so trackPageViewed can already see the pk through
     * getPageName.
     */
    private fun onProfileLoaded(profile: Profile) {
        userProfile = profile
        trackPageViewed()
        trackProfileViewed(profile)
    }

    private fun trackProfileViewed(aProfile: Profile) {
        Analytics.with(requireContext()).track(TrackProfile.onProfileViewed(
                aProfile, "Profile Other"))
    }

    override fun getPageName(): String {
        // The name includes the viewed user's pk once it is known. For example, pk 42 gives
        // "Profile Other 42", and before loading the name is just "Profile Other".
        return if(userProfile!=null) {
            "Profile Other ${userProfile!!.pk}"
        } else {
            "Profile Other"
        }
    }

    private fun onOpenSocial(social: String, otherProfile: Profile) {
        // The screen name passed here is built from otherProfile.pk, the same pattern getPageName
        // uses.
        Analytics.with(requireContext()).track(TrackProfile.onSocialOpened(
                profile, otherProfile, social,
                "Profile Other ${otherProfile.pk}"))
    }

    /**
     * Tracks the unjoin before asking the view model to leave. The result comes back as an
     * OnLeaveRaftSuccess state.
     */
    private fun onLeaveRaft(raft: Raft) {
        Analytics.with(requireContext()).track(TrackRafts.onRaftUnJoined(profile, raft))
        viewModel.leaveRaft(raft)
    }

    /**
     * Decides what a tap on a raft's membership button does. A null or NONE rank means the user is
     * not a member. A leader is sent to the transfer-leadership dialog instead of leaving. Other
     * members first hit the can't-leave check, then get a leave dialog whose message depends on
     * membership type and visibility. A non-member who is banned only sees the banned dialog.
     * Anyone else goes on to handleJoinRaft.
     */
    private fun joinRaftClicked(raft: Raft) {

        if (raft.myRank != null && raft.myRank != Raft.UserRank.NONE) {

            if (raft.myRank == Raft.UserRank.LEADER) {
                showTransferLeadershipDialog(raft)
            }
            else {
                when {
                    // Checked before membership type, so a raft that forbids leaving never offers
                    // a leave dialog, whatever its membership type.
                    !raft.isUsersCanLeave -> {
                        showCantLeaveDialog()
                    }
                    raft.membership == Raft.MembershipType.BY_REQUEST -> {
                        showUnjoinByRequestDialog(raft)
                    }
                    raft.membership == Raft.MembershipType.INVITE_ONLY -> {
                        when {
                            // An invite-only raft hidden from search and explore gets the
                            // secret-raft wording. A visible invite-only raft gets the invite-only
                            // wording.
                            !raft.isVisibleSearchAndExplore -> {
                                showUnjoinSecretDialog(raft)
                            }
                            else -> {
                                showUnjoinInviteOnlyDialog(raft)
                            }
                        }
                    }
                    else -> {
                        showUnjoinRaftDialog(raft)
                    }
                }
            }
        }
        else if (raft.isBanned) {
            showBannedDialog()
        }
        else {
            handleJoinRaft(raft)
        }
    }

    /**
     * The four unjoin dialogs differ only in their message string. Confirming leaves through
     * onLeaveRaft and then dismisses; Cancel calls cancel() on the dialog.
     */
    private fun showUnjoinSecretDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(),
                getString(R.string.unjoin_raft),
                getString(R.string.unjoin_secret_raft_message),
                R.string.yes_leave,
                { dialog, _ ->
                    onLeaveRaft(raft)
                    // Dismissed after onLeaveRaft has started the leave, so the confirmation
                    // closes whatever the outcome.
                    dialog.dismiss()
                },
                R.string.cancel,
                { dialog, _ -> dialog.cancel() },
                true).show()
    }

    private fun showUnjoinInviteOnlyDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(),
                getString(R.string.unjoin_raft),
                getString(R.string.unjoin_invite_only_raft_message),
                R.string.yes_leave,
                { dialog, _ ->
                    onLeaveRaft(raft)
                    dialog.dismiss()
                },
                R.string.cancel,
                { dialog, _ -> dialog.cancel() },
                true).show()
    }

    private fun showUnjoinByRequestDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(),
                getString(R.string.unjoin_raft),
                getString(R.string.unjoin_by_request_raft_message),
                R.string.yes_leave,
                { dialog, _ ->
                    onLeaveRaft(raft)
                    dialog.dismiss()
                },
                R.string.cancel,
                { dialog, _ -> dialog.cancel() },
                true).show()
    }

    private fun showUnjoinRaftDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(),
                getString(R.string.unjoin_raft),
                getString(R.string.unjoin_raft_message),
                R.string.yes_leave,
                { dialog, _ ->
                    onLeaveRaft(raft)
                    dialog.dismiss()
                },
                R.string.cancel,
                { dialog, _ -> dialog.cancel() },
                true).show()
    }

    /**
     * Informational only: 0 and null are passed where the leave dialogs pass a second button label
     * and its listener.
     */
    private fun showCantLeaveDialog() {
        ViewUtils.makeAlertDialog(requireContext(),
                getString(R.string.required_raft),
                getString(R.string.essential_raft_message),
                R.string.ok,
                { dialog, _ -> dialog.dismiss() },
                0,
                null,
                true).show()
    }

    private fun showBannedDialog() {
        ViewUtils.makeAlertDialog(requireContext(),
                getString(R.string.restricted_raft),
                getString(R.string.banned_from_this_raft),
                R.string.ok,
                { dialog, _ -> dialog.dismiss() },
                0,
                null,
                true).show()
    }

    /**
     * Leaders are never removed from here. The positive button posts OnRaftClicked with the raft
     * pk on the event bus and does not dismiss the dialog itself.
     */
    private fun showTransferLeadershipDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(),
                getString(R.string.wait_a_second),
                getString(R.string.youre_the_leader_of_this_raft),
                R.string.visit_raft,
                { _, _ -> BusProvider.getInstance().post(OnRaftClicked(raft.pk)) },
                R.string.cancel,
                { dialog, _ -> dialog.cancel() },
                true).show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
        observeProfileState()
        // getInt returns 0 when "user_pk" is absent, as in the newInstance(userId, …) arguments.
        // In that case the pk comes from "user_id" parsed as an Int, with "0" as its default. A
        // non-numeric user_id makes toInt throw NumberFormatException.
        var userPk = requireArguments().getInt("user_pk")
        if (userPk == 0) {
            val userId = requireArguments().getString("user_id", "0")
            userPk = userId.toInt()
        }
        // The presenter gets both the resolved pk and the raw user_id string, which may be null
        // when only user_pk was given.
        presenter?.initialize(userPk, requireArguments().getString("user_id"))
        // Both requests use the pk as a String. Their results return through profileFlow as
        // OnRaftsCountReceived and OnUserBadgesReceived.
        viewModel.getJoinedRaftsCount(userPk.toString())
        viewModel.getUserBadges(userPk.toString())

        (activity as? MainActivity)?.let { setNudgeView(it.nudges) }
    }

    /**
     * Runs before observeProfileState in onViewCreated, so the adapter is attached before any
     * badge state arrives.
     */
    private fun setupUI() {
        setupHeaderViews(binding)

        val itemDecoration = DividerItemDecoration(context,
                DividerItemDecoration.HORIZONTAL)
        val divider = ContextCompat.getDrawable(requireContext(),
                R.drawable.courses_divider)
        // If the drawable cannot be resolved, the decoration keeps its default divider.
        if (divider != null) {
            itemDecoration.setDrawable(divider)
        }

        binding.profileHeader.badgesList.addItemDecoration(itemDecoration)
        binding.profileHeader.badgesList.adapter = badgesAdapter

        binding.profileHeader.seeAllBadgesButton.setOnClickListener {
            onShowAllBadgesClicked()
        }
    }

    private fun onShowAllBadgesClicked() {
        trackBadgeAction()

        val bundle = Bundle()
        // Before the profile has loaded, the bundle goes out empty and the badges screen gets no
        // user_pk or user_name.
        userProfile?.let {
            bundle.putInt("user_pk", it.pk)
            bundle.putString("user_name", it.firstName)
        }

        findNavController().navigate(R.id.action_userProfileFragment_to_isolatedBadgesFragment, bundle)
    }

    private fun trackBadgeAction() {
        Analytics.with(requireContext()).track(TrackProfile.onBadgeAction(
            profile,
            "OTHER",
            "EXPLORE"
        ))
    }

    /**
     * Only request code 1 with RESULT_OK shows the report-success dialog. Every other result is
     * passed on to the base implementation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 &&
                resultCode == Activity.RESULT_OK) {
            ViewUtils.makeAlertDialog(requireContext(),
                    R.string.thank_you,
                    R.string.report_success_message,
                    R.string.ok,
                    { dialog, _ -> dialog.dismiss() })
                    .show()
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Argument keys used here must match what the media gallery destination reads. Nothing is
     * checked before navigating.
     */
    fun navigateToMediaGalleryFragment(roomPk: String?, roomImageUrl: String?, isRoom: Boolean, fromNav: Boolean) {

        val bundle = Bundle()
        bundle.putString("room_pk", roomPk)
        bundle.putString("room_image_url", roomImageUrl)
        bundle.putBoolean("room", isRoom)
        bundle.putBoolean("from_navigation", fromNav)

        findNavController().navigate(R.id.action_userProfileFragment_to_mediaGalleryFragment, bundle)
    }

    /**
     * User-mode search filtered by a place. The coordinates go under "lat" and "long" next to the
     * filter id and display name.
     */
    fun navigateToSearchResultsFragmentLocation(filter: Int,
                                                displayName: String?,
                                                latitude: Double,
                                                longitude: Double) {

        val bundle = Bundle()
        bundle.putInt("filter", filter)
        bundle.putString("filter_name", displayName)
        bundle.putDouble("lat", latitude)
        bundle.putDouble("long", longitude)
        bundle.putString("mode", SearchType.USER.toString())

        findNavController().navigate(R.id.action_userProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Search filtered by a company or industry entry. The entry pk goes under "filter_pk".
     */
    fun navigateToSearchResultsFragmentCompanyIndustry(filterType: Int,
                                                       pk: Int,
                                                       diplayName: String?) {

        val bundle = Bundle()
        bundle.putInt("filter", filterType)
        bundle.putInt("filter_pk", pk)
        bundle.putString("filter_name", diplayName)
        bundle.putString("mode", SearchType.USER.toString())

        findNavController().navigate(R.id.action_userProfileFragment_to_searchResultsFragment, bundle)
    }

    fun navigateToSearchResultsFragmentJobFilter(filterType: Int,
                                                 displayName: String?) {

        val bundle = Bundle()
        bundle.putInt("filter", filterType)
        bundle.putString("filter_name", displayName)
        bundle.putString("mode", SearchType.USER.toString())

        findNavController().navigate(R.id.action_userProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * The filter type is fixed to SearchResultsModel.CLASS_YEAR, and the year itself is stored
     * under "filter_name".
     */
    fun navigateToSearchResultsFragmentClassYearFilter(classYear: Int) {

        val bundle = Bundle()
        bundle.putInt("filter", SearchResultsModel.CLASS_YEAR)
        bundle.putInt("filter_name", classYear)
        bundle.putString("mode", SearchType.USER.toString())

        findNavController().navigate(R.id.action_userProfileFragment_to_searchResultsFragment, bundle)
    }

    fun navigateToChannelFilesFragment(profile: Profile) {
        val bundle = Bundle()

        bundle.putSerializable("profile", profile)

        findNavController().navigate(R.id.action_userProfileFragment_to_channelFilesFragment, bundle)
    }

    /**
     * The notification type is stored as a Serializable so the raft front page can restore it from
     * the bundle.
     */
    fun navigateToRaftFrontPageFragment(raftPk: Int,
                                        raftFeatureDefault: Int,
                                        showPosts: Boolean,
                                        showEvents: Boolean,
                                        notificationType: NotificationMatcher.Type) {

        val bundle = Bundle()
        bundle.putInt("raft_pk", raftPk)
        bundle.putInt("raft_feature", raftFeatureDefault)
        bundle.putBoolean("show_posts", showPosts)
        bundle.putBoolean("show_events", showEvents)
        bundle.putSerializable("notification_type", notificationType)

        findNavController().navigate(R.id.action_userProfileFragment_to_raftFrontPageFragment, bundle)
    }

    /**
     * Navigates to the same raft channel destination as navigateToGroupChatFragment, but passes
     * the "room" flag instead of a raft name.
     */
    fun navigateToChatGroupFragment(roomPk: Int, roomName: String?, isRoom: Boolean) {

        val bundle = Bundle()
        bundle.putInt("room_pk", roomPk)
        bundle.putString("room_name", roomName)
        bundle.putBoolean("room", isRoom)

        findNavController().navigate(R.id.action_userProfileFragment_to_raftChannelFragment, bundle)
    }

    fun navigateToSectionDetailFragment(sectionName: String?,
                                        sectionUrl: String?,
                                        explore: Boolean,
                                        section: ExploreSection?) {

        val bundle = Bundle()
        bundle.putString("section_name", sectionName)
        bundle.putString("api_url", sectionUrl)
        bundle.putBoolean("is_explore", explore)
        bundle.putSerializable("section", section)

        findNavController().navigate(R.id.action_userProfileFragment_to_sectionDetailFragment, bundle)
    }

    /**
     * A room that belongs to a raft opens the channel with that raft's name and no "room" flag. A
     * room without a raft is delegated with isRoom set to true.
     */
    fun navigateToGroupChatFragment(chatRoom: Room) {
        val raft = chatRoom.raft
        if (raft != null) {
            val bundle = Bundle()
            // pk is converted with toInt() because the destination reads room_pk as an Int.
            bundle.putInt("room_pk", chatRoom.pk.toInt())
            bundle.putString("room_name", chatRoom.name)
            bundle.putString("raft_name", raft.name)

            findNavController().navigate(R.id.action_userProfileFragment_to_raftChannelFragment, bundle)
        }
        else {
            navigateToChatGroupFragment(chatRoom.pk.toInt(), chatRoom.name, true)
        }
    }

    fun navigateToCommentsFragment(event: CommentPostClicked) {
        val bundle = Bundle()

        bundle.putSerializable("post", event.post)
        bundle.putBoolean("add_comment", event.addComment)

        findNavController().navigate(R.id.action_userProfileFragment_to_commentsFragment, bundle)
    }

    /**
     * Opens an unfiltered people search: the query is empty, the mode is USER, and the search is
     * scoped to the viewer's active community. A search-viewed event is tracked first.
     */
    private fun navigateToSearchResultsPeopleFilter() {
        val profile = sharedPreferences.ownProfile

        Analytics.with(requireContext()).track(Track.createSearchViewedTrack(profile.activeCommunity.demographic.name,
                profile.activeCommunity.name, profile.analyticsId))

        val bundle = Bundle()
        bundle.putString("query", "")
        bundle.putString("mode", SearchType.USER.toString())
        bundle.putSerializable("community", sharedPreferences.ownProfile.activeCommunity)

        findNavController().navigate(R.id.action_userProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Navigates to a fresh copy of this same screen for the clicked user. It also passes the
     * viewer's active community pk, matching what the newInstance factories put in.
     */
    fun navigateToProfileFragment(event: ProfileClicked) {

        val bundle = Bundle()
        bundle.putInt("user_pk", event.pk.toInt())
        bundle.putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)

        findNavController().navigate(R.id.action_userProfileFragment_to_userProfileFragment, bundle)
    }

    /**
     * The pk is passed as a String under "pk", and the tab to open first goes under "FRIENDS_TAB".
     */
    fun showAllFriends(pk: Int, initialTab: String?) {

        val bundle = Bundle()
        bundle.putString("pk", pk.toString())
        bundle.putString("FRIENDS_TAB", initialTab)

        findNavController().navigate(R.id.action_userProfileFragment_to_allFriendsFragment, bundle)
    }

    /**
     * A pending request (a non-empty requestId) on a raft that is not invite-only offers to cancel
     * the request. Otherwise, invite-only rafts only show a notice, by-request rafts ask for a
     * reason, and any other membership type is joined straight away.
     */
    private fun handleJoinRaft(raft: Raft) {

        when {
            !TextUtils.isEmpty(raft.requestId) &&
                    raft.membership != Raft.MembershipType.INVITE_ONLY -> {
                showCancelJoinRaftRequestDialog(raft)
            }
            else -> {
                when (raft.membership) {
                    Raft.MembershipType.INVITE_ONLY -> {
                        showPrivateOnlyMembershipDialog()
                    }
                    Raft.MembershipType.BY_REQUEST -> {
                        showRequestMembershipDialog(raft)
                    }
                    else -> {
                        joinRaft(raft)
                    }
                }
            }
        }
    }

    private fun showCancelJoinRaftRequestDialog(raft: Raft) {
        // The title is null, so only the message is shown. Yes cancels the pending request through
        // the view model, and No calls cancel() on the dialog.
        ViewUtils.makeAlertDialog(requireContext(),
                null,
                getString(R.string.cancel_raft_join_request_message),
                R.string.yes,
                { _, _ -> viewModel.cancelRequestToJoinRaft(raft) },
                R.string.no,
                { dialogInterface, _ -> dialogInterface.cancel() },
                true).show()
    }

    private fun showPrivateOnlyMembershipDialog() {
        ViewUtils.makeAlertDialog(requireContext(),
                R.string.private_raft_message_invite_only,
                R.string.ok,
                { dialog, _ -> dialog.dismiss() }).show()
    }

    private fun showRequestMembershipDialog(raft: Raft) {
        // Built by hand instead of through ViewUtils so it can host a custom layout with a text
        // field for the join reason.
        val builder = AlertDialog.Builder(requireContext(),
                R.style.NeutralButtonsDialogTheme)
        val requestJoinView = requireActivity().layoutInflater
                .inflate(R.layout.view_request_join_raft_dialog, null)
        builder.setView(requestJoinView)

        builder.setPositiveButton(getString(R.string.request)) { _, _ ->
            val requestReason: EditText = requestJoinView.findViewById(R.id.request_input)
            viewModel.requestToJoinRaft(raft, requestReason.text.toString())
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        // Button colours are set in the show listener because AlertDialog creates its buttons only
        // when the dialog is shown. Before that, getButton returns null.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    ?.setTextColor(Color.parseColor(ColorHelper.getPrimaryColor()))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    ?.setTextColor(ContextCompat.getColor(requireContext(),
                            R.color.alert_red))
        }
        dialog.show()
    }

    private fun joinRaft(raft: Raft) {
        // Unlike the other tracking calls, this passes the activity, which may be null, rather
        // than requireContext().
        Analytics.with(activity).track(TrackRafts.onRaftJoined(profile, raft))
        viewModel.joinRaft(raft)
    }

    private fun updateNotificationsCounter(count: Int) {
        // Only shows or hides the badge. The count value itself is not written to any view.
        binding.toolbarHeader.notificationsCount.visibility = if (count > 0)
            View.VISIBLE
        else
            View.GONE
    }

    private fun setupHeaderViews(binding: FragmentUserProfileBinding) {
        val toolbarHeader = binding.toolbarHeader

        // The community logo loads only when the profile has an active community.
        profile.activeCommunity?.let {
            ViewUtils.loadOptimizedSizeImage(activity,
                it.logo?.url,
                toolbarHeader.headerCommunityImage)
        }

        // The header buttons do not navigate directly. Each one posts an event on the bus for the
        // host to handle.
        toolbarHeader.headerCommunityImage.setOnClickListener {
            BusProvider.getInstance().post(OpenCommunitySwitcherEvent())
        }

        toolbarHeader.helpButton.setOnClickListener {
            BusProvider.getInstance().post(OnHelpButtonClicked())
        }

        toolbarHeader.headerSearchBar.setOnClickListener {
            BusProvider.getInstance().post(OnSearchBarClicked())
        }

        toolbarHeader.notificationsContainer.setOnClickListener {
            BusProvider.getInstance().post(NotificationsScreenClicked())
        }

        // Tapping the notifications nudge animation first posts the nudge click event, then asks
        // the presenter to hide the nudge.
        toolbarHeader.notificationsAnimationView.setOnClickListener {
            onNudgeClicked()
            presenter?.hideNotificationsNudge()
        }
    }

    /**
     * Called from onViewCreated with the MainActivity's nudges. It does nothing when the presenter
     * is not set.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        presenter?.setNudgeView(nudges)
    }

    private fun onNudgeClicked() {
        (activity as MainActivity).nudges?.forEach { nudge ->
            if (nudge.title == NudgeData.NOTIFICATIONS.title) {
                // One event is posted for every nudge whose title equals the notifications nudge
                // title, so duplicate matching nudges post more than once.
                bus.post(NotificationsNudgeClickEvent(nudge))
            }
        }
    }

    fun navigateToSearchFragment() {
        findNavController().navigate(R.id.action_userProfileFragment_to_searchFragment)
    }

    fun navigateToNotificationsFragment() {
        findNavController().navigate(R.id.action_userProfileFragment_to_notificationsFragment)
    }

    companion object {

        /**
         * Upper limit used by onUserBadgesReceived. Badges beyond this count are shown only as the
         * "+x more" label.
         */
        private const val MAX_BADGES_TO_SHOW = 6

        /** Arguments that open [profile]'s page; fromNav as for the other screens it opens. */
        @JvmStatic
        fun newBundle(profile: Profile, fromNav: Boolean): Bundle = Bundle().apply {
            // Only user_pk and from_navigation are set. There is no home_community_pk, unlike the
            // newInstance factories.
            putInt("user_pk", profile.pk)
            putBoolean("from_navigation", fromNav)
        }

        @JvmStatic
        fun newInstance(userPk: Int?, ownProfileHomeCommunityPk: Int?): UserProfileFragment {
            val bundle = Bundle()
            // Both arguments use !!, so callers must pass non-null values or a
            // NullPointerException is thrown here.
            bundle.putInt("user_pk", userPk!!)
            bundle.putInt("home_community_pk", ownProfileHomeCommunityPk!!)

            return UserProfileFragment().apply {
                arguments = bundle
            }
        }

        @JvmStatic
        fun newInstance(userId: String?, ownProfileHomeCommunityPk: Int?): UserProfileFragment {
            val bundle = Bundle()
            // Only user_id is stored, so onViewCreated reads user_pk as 0 and parses this string
            // to get the pk.
            bundle.putString("user_id", userId)
            bundle.putInt("home_community_pk", ownProfileHomeCommunityPk!!)

            return UserProfileFragment().apply {
                arguments = bundle
            }
        }
    }
}
