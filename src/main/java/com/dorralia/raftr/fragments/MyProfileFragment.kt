/*
 * Drives the signed-in user's own profile screen: it loads and caches the profile, shows how
 * complete it is, and handles joining and leaving rafts. Profile results and membership changes
 * arrive as ProfileState values from the shared ProfileViewModel and are passed to
 * MyProfilePresenter, which owns the view. The presenter calls back into this fragment through the
 * lambdas given in setPresenterInstance, for analytics, raft membership and navigation. Nudges
 * from MainActivity can open the onboarding activity and then a guided tour; the tour's `step`
 * counter walks through the showcase steps and ends by reporting completion and offering the
 * edit-profile nudge. The public navigate methods put each destination's arguments into a Bundle
 * and call the Navigation component.
 */
package com.dorralia.raftr.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.analytics.common.TrackProfile
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.analytics.rafts.TrackRafts
import com.dorralia.raftr.api.entities.ExploreSection
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.databinding.FragmentMyProfileBinding
import com.dorralia.raftr.databinding.TooltipEditProfileBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.NotificationsScreenClicked
import com.dorralia.raftr.events.OnHelpButtonClicked
import com.dorralia.raftr.events.OnRaftClicked
import com.dorralia.raftr.events.OnSearchBarClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.home.OpenCommunitySwitcherEvent
import com.dorralia.raftr.events.userprofile.EditProfileEvent
import com.dorralia.raftr.explore.EditProfileNudgeViewedEvent
import com.dorralia.raftr.explore.NotificationsNudgeClickEvent
import com.dorralia.raftr.explore.ProfileTourNudgeViewedEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.fragment.MyProfileModel
import com.dorralia.raftr.mvp.model.fragment.SearchResultsModel
import com.dorralia.raftr.mvp.presenter.fragment.MyProfilePresenter
import com.dorralia.raftr.mvp.view.fragment.MyProfileView
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.onboarding.profile.OnboardingProfileActivity
import com.dorralia.raftr.onboarding.profile.ProfileCompleteBadgeBottomSheetFragment
import com.dorralia.raftr.onboarding.profile.ProfileCompletionBottomSheetFragment
import com.dorralia.raftr.onboarding.profile.ProfileTourBadgeBottomSheetFragment
import com.dorralia.raftr.post.PostViewModel
import com.dorralia.raftr.profile.ProfileState
import com.dorralia.raftr.profile.ProfileViewModel
import com.dorralia.raftr.userevent.model.UserEvent
import com.dorralia.raftr.userevent.model.UserEvents
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.getCircleShapeShowcaseView
import com.dorralia.raftr.utils.getRectangleShapeShowcaseView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip

/**
 * Fragment for the user's own profile. Rendering is handed to MyProfilePresenter; this class keeps
 * the view-model wiring, the dialogs, the profile tour and the navigation.
 */
class MyProfileFragment : BaseFragment() {

    /**
     * Assigned in onCreateViewEvent. Anything that reads it earlier, setPresenterInstance
     * included, throws because the property is lateinit.
     */
    private lateinit var binding: FragmentMyProfileBinding
    /**
     * Obtained with Koin's sharedViewModel, so it is scoped to the host activity. The post picked
     * in the presenter's view is stored here for the screens navigated to next.
     */
    private val postViewModel: PostViewModel by sharedViewModel()
    /**
     * Activity-scoped through Koin, so other fragments in the same activity see the same profile
     * and loading state.
     */
    override val viewModel: ProfileViewModel by sharedViewModel()
    /**
     * Nullable until setPresenterInstance runs. Calls made through `presenter?.` before then do
     * nothing.
     */
    private var presenter: MyProfilePresenter? = null
    /**
     * The tour position, starting at 1. showNextStep adds an offset before choosing which step to
     * show.
     */
    private var step = 1

    companion object {
        /**
         * Request code kept on the companion next to the argument key below.
         */
        const val JOIN_COMMUNITY_REQ = 145
        /**
         * Argument key for a community id. checkCommunityWelcome treats a missing key, or -1, as
         * "no welcome to show".
         */
        const val WELCOME_COMMUNITY = "WELCOME_COMMUNITY"
        /**
         * Upper bound for the score in checkProfileCompletionProgress. The progress bar's value is
         * compared with it to decide whether the profile counts as complete.
         */
        private const val PROFILE_COMPLETION_STEPS = 4

        /**
         * Attaches an empty Bundle so `arguments` is non-null when read later.
         */
        @JvmStatic
        fun newInstance(): MyProfileFragment =
            MyProfileFragment().apply {
                arguments = Bundle()
            }
    }

    /**
     * Inflates the view binding and returns its root. This is where `binding` gets its value.
     */
    override fun onCreateViewEvent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMyProfileBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    private fun observeProfileState(){
        // launchWhenStarted stops collecting while the view is below STARTED and ends when the
        // view lifecycle is destroyed, so states are not handled against a stopped screen.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.profileFlow.collect { state ->
                handleProfileState(state)
            }
        }
    }

    private fun observeLoadingState(){
        // Only Loading and OnIdle change the UI; any other LoadingState value is ignored here.
        viewModel.loadingState.observe(viewLifecycleOwner) { state ->
            if (state is LoadingState.Loading) {
                showLoading()
            } else if (state is LoadingState.OnIdle) {
                hideLoading()
            }
        }
    }

    /**
     * Goes through the presenter, so it has no effect before setPresenterInstance has run.
     */
    private fun showLoading() {
        presenter?.showLoadingView()
    }

    /**
     * Sends each ProfileState to its handler. The four raft membership results all lead to the
     * same presenter refresh, and states not listed fall into the empty else branch.
     */
    private fun handleProfileState(state: ProfileState) {
        when (state) {
            is ProfileState.NotificationsCountReceived -> updateNotificationsCounter(state.count)
            is ProfileState.ProfileLoaded -> {
                onProfileLoaded(state.profile)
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
            is ProfileState.OnWelcomeCommunityReceived -> {
                onWelcomeCommunityReceived(state.community)
            }
            is ProfileState.OnUserEventReceived -> {
                onUserEventReceived(state.userEvent)
            }
            else -> {
            }
        }
    }

    /**
     * The profile is written to sharedPreferences before the presenter sees it, so later reads of
     * ownProfile (search navigation, header) get the fresh copy. The completion check then runs on
     * the same profile.
     */
    private fun onProfileLoaded(profile: Profile) {
        sharedPreferences.ownProfile = profile
        presenter?.onGetProfileSuccess(profile)
        checkProfileCompletionProgress(profile)
    }

    /**
     * Handles the user events returned by the server. PROFILE_ONBOARDING_COMPLETED shows the tour
     * badge only when extraInfo marks it awarded. PROFILE_EDITED always records the
     * complete-profile badge as earned, which lets checkProfileCompletionProgress hide the
     * completion view on the next load; its bottom sheet appears only when awarded.
     */
    private fun onUserEventReceived(userEvent: UserEvent) {
        //Verify if the user event is for showing the completion of the profile tour
        if (userEvent.event == UserEvents.PROFILE_ONBOARDING_COMPLETED.event && userEvent.extraInfo?.isAwarded == true) {
            // Shown on parentFragmentManager with the fragment's own tag.
            val profileTourBadgeBottomSheetFragment = ProfileTourBadgeBottomSheetFragment.newInstance(userEvent)
            profileTourBadgeBottomSheetFragment.show(parentFragmentManager, profileTourBadgeBottomSheetFragment.tag)
        } else if (userEvent.event == UserEvents.PROFILE_EDITED.event) {
            //Save that the complete profile badge was earned
            sharedPreferences.setCompleteProfileBadgeEarned(true)

            //Show Profile Completion badge only if it was awarded
            if (userEvent.extraInfo?.isAwarded == true) {
                val profileCompletionBottomSheetFragment = ProfileCompleteBadgeBottomSheetFragment.newInstance(userEvent)
                profileCompletionBottomSheetFragment.show(parentFragmentManager, profileCompletionBottomSheetFragment.tag)
            }
        }
    }

    /**
     * Shows the welcome dialog after getCommunityDetails returns. A null displayName becomes an
     * empty string in the message body, and the message has a tappable link built by
     * getWelcomeMessage.
     */
    private fun onWelcomeCommunityReceived(community: Community) {
        val title = getString(R.string.welcome_to_community, community.displayName)
        ViewUtils.makeAlertDialog(requireContext(), title, getWelcomeMessage(community.displayName ?: ""),
            R.string.close, { di, i ->  di.dismiss() }, -1, null, true).show()
    }

    /**
     * Builds the presenter and its view, linking their callbacks back to this fragment. It reads
     * `binding`, so it must run after onCreateViewEvent.
     */
    override fun setPresenterInstance(): BaseFragmentPresenter {
        // The view's three lambdas store the selected post on the shared PostViewModel, open
        // people search, and route raft button taps to joinRaftClicked. The lambdas after
        // activityPresenter handle the profile-viewed, social-link, community-change and section
        // open/close events.
        presenter = MyProfilePresenter(MyProfileModel(), MyProfileView(
            this,
            binding,
            { selectedPost -> postViewModel.post = selectedPost },
            { navigateToSearchResultsPeopleFilter() },
            { _, raft ->
                joinRaftClicked(raft)
            }),
            activityPresenter,
            { profile -> trackProfileViewed(profile) },
            { social, profile -> onOpenSocial(social, profile) },
            { onCommunityChanged() },
            { section, profile -> onSectionOpened(section, profile) },
            { section, profile -> onSectionClosed(section, profile) }
        )

        // The presenter gets the same preferences object this fragment writes the own-profile
        // cache to.
        presenter!!.sharedPreferences = sharedPreferences
        return presenter!!
    }

    /**
     * Runs when the presenter reports a community switch. The cache is marked expired before
     * getProfile is called, and the reloaded profile comes back through profileFlow as
     * ProfileLoaded.
     */
    private fun onCommunityChanged() {
        viewModel.markUserCacheExpired()
        viewModel.getProfile()
    }

    /**
     * `profile` here is the fragment's own profile, while otherProfile is the one whose social
     * link was opened. "Profile Self" names this screen in the event.
     */
    private fun onOpenSocial(social: String, otherProfile: Profile) {
        Analytics.with(requireContext()).track(TrackProfile.onSocialOpened(profile, otherProfile, social, "Profile Self"))
    }

    /**
     * Tracks a profile section being expanded, pairing the fragment's own profile with the profile
     * shown.
     */
    private fun onSectionOpened(section: String, otherProfile: Profile) {
        Analytics.with(requireContext()).track(TrackProfile.onSectionOpened(profile, otherProfile, section))
    }

    /**
     * Tracks the matching collapse, so opens and closes can be paired by section name.
     */
    private fun onSectionClosed(section: String, otherProfile: Profile) {
        Analytics.with(requireContext()).track(TrackProfile.onSectionClosed(profile, otherProfile, section))
    }

    /**
     * Used for leave, request, cancel-request and join results alike. The presenter redraws that
     * raft's row from the returned Raft.
     */
    private fun onRaftMembershipChangeSuccess(raft: Raft) {
        presenter?.updateRaft(raft)
    }

    /**
     * Chooses the dialog for a raft button tap from the user's rank. With no rank or NONE, the
     * user is banned or can join. A LEADER is asked to visit the raft instead of leaving. Any
     * other member either cannot leave (isUsersCanLeave false) or gets a leave dialog worded for
     * the membership type.
     */
    private fun joinRaftClicked(raft: Raft) {
        // A null myRank is treated the same as NONE, meaning not a member.
        if (raft.myRank == null || raft.myRank === Raft.UserRank.NONE) {
            if (raft.isBanned) {
                showBannedDialog()
            } else {
                handleJoinRaft(raft)
            }
        } else if (raft.myRank === Raft.UserRank.LEADER) {
            // A leader is never offered a leave action from here, only a link to the raft.
            showTransferLeadershipDialog(raft)
        } else {
            // Checked before membership type, so a raft that cannot be left shows the same dialog
            // whatever its type.
            if (!raft.isUsersCanLeave) {
                showCantLeaveDialog()
            } else {
                // INVITE_ONLY rafts that are hidden from search and explore get the secret-raft
                // wording. Any other type falls through to the plain leave dialog.
                when {
                    raft.membership === Raft.MembershipType.BY_REQUEST -> {
                        showUnjoinByRequestDialog(raft)
                    }
                    raft.membership === Raft.MembershipType.INVITE_ONLY -> {
                        if (raft.isVisibleSearchAndExplore) {
                            showUnjoinInviteOnlyDialog(raft)
                        } else {
                            showUnjoinSecretDialog(raft)
                        }
                    }
                    else -> {
                        showUnjoinRaftDialog(raft)
                    }
                }
            }
        }
    }

    /**
     * Join flow for non-members. A raft that is not invite-only and has a non-empty requestId
     * already has a pending request, so the user is offered a cancel. Otherwise invite-only rafts
     * show an info dialog, BY_REQUEST rafts ask for a message, and all other types join at once.
     */
    private fun handleJoinRaft(raft: Raft) {
        //check if the raft is not private and requestId is not empty
        if (!TextUtils.isEmpty(raft.requestId) && raft.membership !== Raft.MembershipType.INVITE_ONLY)
            // Example: a BY_REQUEST raft with a requestId lands here instead of asking for a
            // second request.
            showCancelJoinRaftRequestDialog(raft)
        else {
            // Reached with an empty requestId, or with any requestId on an INVITE_ONLY raft.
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

    /**
     * "Yes" asks the view model to cancel the pending request, and the result comes back as
     * OnCancelRequestToJoinRaft. "No" only cancels the dialog.
     */
    private fun showCancelJoinRaftRequestDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(), null, getString(R.string.cancel_raft_join_request_message), R.string.yes, { _, _ ->
            viewModel.cancelRequestToJoinRaft(raft)
        }, R.string.no,
            { dialogInterface, _ ->
                dialogInterface.cancel()
            }, true).show()
    }

    /**
     * Information only: no request is sent, and the single button dismisses the dialog.
     */
    private fun showPrivateOnlyMembershipDialog() {
        ViewUtils.makeAlertDialog(requireContext(), R.string.private_raft_message_invite_only, R.string.ok, { dialog, _ -> dialog.dismiss() }).show()
    }

    /**
     * Inflating with a null parent is what the lint suppression covers; the view is handed to the
     * dialog builder.
     */
    @SuppressLint("InflateParams")
    private fun showRequestMembershipDialog(raft: Raft) {
        // A custom dialog lets the user write a message that goes with the join request.
        val alertDialogBuilder = AlertDialog.Builder(requireContext(), R.style.NeutralButtonsDialogTheme)
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.view_request_join_raft_dialog, null)
        alertDialogBuilder.setView(dialogView)

        // The EditText is read at click time, so whatever the user typed, empty text included, is
        // sent with the request.
        alertDialogBuilder.setPositiveButton(getString(R.string.request)) { _, _ ->
            val input = dialogView.findViewById<EditText>(R.id.request_input)
            viewModel.requestToJoinRaft(raft, input.text.toString())
        }

        // Add negative button with explicit dismiss
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }

        // Button colours are set in the show listener because getButton gives the buttons only
        // once the dialog is shown. Positive uses the theme's primary colour and negative uses
        // alert red.
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor(ColorHelper.getPrimaryColor()))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.alert_red))
        }
        alertDialog.show()
    }

    /**
     * The join is tracked before the view model call, so the event is recorded whatever the
     * result. The outcome arrives later as OnJoinRaft.
     */
    private fun joinRaft(raft: Raft) {
        Analytics.with(activity).track(TrackRafts.onRaftJoined(profile, raft))
        viewModel.joinRaft(raft)
    }

    /**
     * Leave confirmation for invite-only rafts hidden from search. Confirming tracks the leave and
     * asks the view model, then dismisses; Cancel only cancels.
     */
    private fun showUnjoinSecretDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(), getString(R.string.unjoin_raft), getString(R.string.unjoin_secret_raft_message), R.string.yes_leave,
            { di, _ ->
                onLeaveRaft(raft)
                di.dismiss()
            }, R.string.cancel,
            { di, _ -> di.cancel() }, true).show()
    }

    /**
     * Same flow as the other leave dialogs, with wording for invite-only rafts that can be found
     * in search and explore.
     */
    private fun showUnjoinInviteOnlyDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(), getString(R.string.unjoin_raft), getString(R.string.unjoin_invite_only_raft_message), R.string.yes_leave,
            { di, _ ->
                onLeaveRaft(raft)
                di.dismiss()
            }, R.string.cancel,
            { di, _ -> di.cancel() }, true).show()
    }

    /**
     * Same leave flow, worded for BY_REQUEST rafts.
     */
    private fun showUnjoinByRequestDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(), getString(R.string.unjoin_raft), getString(R.string.unjoin_by_request_raft_message), R.string.yes_leave,
            { di, _ ->
                onLeaveRaft(raft)
                di.dismiss()
            }, R.string.cancel,
            { di, _ -> di.cancel() }, true).show()
    }

    /**
     * Leave confirmation for every membership type not handled by the three dialogs above.
     */
    private fun showUnjoinRaftDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(), getString(R.string.unjoin_raft), getString(R.string.unjoin_raft_message), R.string.yes_leave,
            { di, _ ->
                onLeaveRaft(raft)
                di.dismiss()
            }, R.string.cancel,
            { di, _ -> di.cancel() }, true).show()
    }

    /**
     * Shown when the raft's isUsersCanLeave is false. The single OK button closes it without any
     * request.
     */
    private fun showCantLeaveDialog() {
        ViewUtils.makeAlertDialog(requireContext(), getString(R.string.required_raft), getString(R.string.essential_raft_message),
            R.string.ok, { dialog, _ -> dialog.dismiss() }, 0, null, true).show()
    }

    /**
     * Shown to non-members whose isBanned flag is set. No join request is sent.
     */
    private fun showBannedDialog() {
        ViewUtils.makeAlertDialog(requireContext(), getString(R.string.restricted_raft), getString(R.string.banned_from_this_raft),
            R.string.ok, { dialog, _ -> dialog.dismiss() }, 0, null, true).show()
    }

    /**
     * "Visit raft" posts OnRaftClicked on the app bus with the raft's pk, leaving navigation to
     * whichever subscriber handles it.
     */
    private fun showTransferLeadershipDialog(raft: Raft) {
        ViewUtils.makeAlertDialog(requireContext(), getString(R.string.wait_a_second), getString(R.string.youre_the_leader_of_this_raft),
            R.string.visit_raft, { _, _ -> BusProvider.getInstance().post(OnRaftClicked(raft.pk)) }, R.string.cancel,
            { di, _ -> di.cancel() }, true).show()
    }

    /**
     * Shared by all four leave dialogs. The unjoin is tracked first, and the result arrives as
     * OnLeaveRaftSuccess.
     */
    private fun onLeaveRaft(raft: Raft) {
        Analytics.with(requireContext()).track(TrackRafts.onRaftUnJoined(profile, raft))
        viewModel.leaveRaft(raft)
    }

    /**
     * Opens people search for the user's active community. The search-viewed event is tracked only
     * when an active community exists, but the navigation happens either way, with a null
     * community in the bundle if there is none.
     */
    private fun navigateToSearchResultsPeopleFilter() {
        val profile = sharedPreferences.ownProfile

        // Inside apply, demographic and name belong to the active community, while
        // profile.analyticsId is the user's.
        profile.activeCommunity?.apply {
            val track = Track.createSearchViewedTrack(demographic.name, name, profile.analyticsId)
            Analytics.with(requireContext()).track(track)
        }

        // An empty query with USER mode opens the results screen on its people list rather than a
        // typed search.
        val bundle = Bundle()
        bundle.putString("query", "")
        bundle.putString("mode", SearchType.USER.toString())
        bundle.putSerializable("community", sharedPreferences.ownProfile.activeCommunity)
        findNavController().navigate(R.id.action_myProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Order: the UI and observers are set up before the profile request, so the first
     * ProfileLoaded state is collected. The nudges and the welcome check run after the presenter
     * is initialised.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUI()
        observeProfileState()
        observeLoadingState()

        //Load profile after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            // Posted to the main looper and run 250 ms later. Its result arrives through the
            // profileFlow observer registered above.
            viewModel.getProfile()
        }, 250)
        presenter?.initialize()
        // Nudges are available only when the host is MainActivity; in any other host this step is
        // skipped.
        if (activity is MainActivity) {
            setNudgeView((activity as MainActivity).nudges)
        }
        // Reads the WELCOME_COMMUNITY argument; newInstance supplies an empty Bundle, so the key
        // is usually absent.
        checkCommunityWelcome()
    }

    private fun checkCommunityWelcome() {
        // -1 is both the default and the "no community" value, so a missing key and an explicit -1
        // behave the same.
        val communityId = arguments?.getInt(WELCOME_COMMUNITY, -1)
        communityId?.let {
            if (it != -1) {
                viewModel.getCommunityDetails(it)
            }
        }
    }

    /**
     * Acts only on the first nudge whose title matches PROFILE_ONBOARDING. It reports the nudge as
     * viewed at once, then opens the onboarding activity 1000 ms later in the view's lifecycle
     * scope.
     */
    private fun checkProfileTourNudge(nudges: List<UserNudge>?) {
        nudges?.firstOrNull { it.title == NudgeData.PROFILE_ONBOARDING.title }?.let {
            bus.post(ProfileTourNudgeViewedEvent(it))
            // Tied to viewLifecycleOwner, so the delayed launch is cancelled if the view is
            // destroyed during the wait.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(1000)
                showProfileNudge()
            }
        }
    }

    /**
     * Called at the end of the tour. On a matching EDIT_PROFILE nudge it reports the nudge as
     * viewed and highlights the edit button.
     */
    private fun checkEditProfileNudge(nudges: List<UserNudge>?) {
        nudges?.firstOrNull { it.title == NudgeData.EDIT_PROFILE.title }?.let {
            bus.post(EditProfileNudgeViewedEvent(it))
            showEditProfileNudge()
        }
    }

    /**
     * Does nothing if the presenter or its community profile fragment has no edit view. Otherwise
     * it scrolls so the view's bottom edge is reached, then shows the showcase.
     */
    private fun showEditProfileNudge() {
        presenter?.communityProfileFragment?.getEditProfileView()
            ?.let { editView ->
                binding.scrollView.post {
                    // Read inside post, after the pending layout, so `bottom` reflects the
                    // laid-out position.
                    val bottom = editView.bottom
                    binding.scrollView.smoothScrollTo(0, bottom)
                }

                viewLifecycleOwner.lifecycleScope.launch {
                    // The showcase is built 500 ms later, after the smooth scroll has had time to
                    // move.
                    delay(500)
                    val showcaseViewBuilder = MaterialShowcaseView.Builder(requireActivity())
                        .withRectangleShape()
                        .setMaskColour(ContextCompat.getColor(requireContext(), R.color.black_50))
                        .setTarget(editView)
                    showcaseViewBuilder
                        .setToolTip(getEditProfileTooltip(showcaseViewBuilder))
                        .build()
                        .show(requireActivity())
                }
            }
    }

    /**
     * The tooltip's custom view has Edit and Skip buttons coloured with the primary colour. Edit
     * hides the showcase and posts EditProfileEvent for the navigation subscriber; Skip only hides
     * it.
     */
    private fun getEditProfileTooltip(showcaseViewBuilder: MaterialShowcaseView.Builder): ShowcaseTooltip {
        val tooltipEditProfileBinding = TooltipEditProfileBinding.inflate(LayoutInflater.from(context), null, false)
        ThemeUtils.setBackgroundTintListColor(tooltipEditProfileBinding.editButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setTextColor(tooltipEditProfileBinding.skipButton, ColorHelper.getPrimaryColor())

        tooltipEditProfileBinding.editButton.setOnClickListener {
            showcaseViewBuilder.build().hide()
            bus.post(EditProfileEvent())
        }
        tooltipEditProfileBinding.skipButton.setOnClickListener {
            showcaseViewBuilder.build().hide()
        }

        // Only the custom view is set on the tooltip; its position comes from the builder it is
        // passed to.
        return ShowcaseTooltip.build(requireContext())
            .customView(tooltipEditProfileBinding.root)
    }

    /**
     * Opens the onboarding profile activity. Its result goes to profileNudgeActivityResult, which
     * can start the tour.
     */
    private fun showProfileNudge() {
        val intent = Intent(requireContext(), OnboardingProfileActivity::class.java)
        profileNudgeActivityResult.launch(intent)
    }

    /**
     * Registered as a property initialiser, which meets the Activity Result API's rule that
     * registration happens before the fragment is created. When ActivityResults.checkResult
     * accepts the result, the tour starts.
     */
    private val profileNudgeActivityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { result ->
            ActivityResults.checkResult(result) { _, _ -> startProfileTour() }
        }

    /**
     * Resets the counter so the tour always begins at its first step, even if an earlier run
     * stopped part-way.
     */
    fun startProfileTour() {
        step = 1
        showNextStep()
    }

    /**
     * Shows the showcase for the current step. `next` increments step and re-enters this method,
     * so each step's Continue moves the tour on. With exactly one community the step is shifted by
     * 1, so the community step is skipped and seven steps are shown. Example: step 1 with one
     * community gives currentStep 2 (settings), and step 7 reaches 8 (activity). Steps whose
     * target view is missing show nothing, and the tour waits there.
     */
    private fun showNextStep() {
        // Checked on every call, so it follows the current community count.
        val is7Steps = profile.communities.size == 1
        // Increments before recursing; the step functions receive the value of `step` at call time
        // for their numbering.
        val next = { step++; showNextStep() }
        val skip = { showSkipTooltip() }
        // The shifted value only picks the showcase; `step` itself keeps counting from 1.
        when (val currentStep = step + if (is7Steps) 1 else 0) {
            1 -> showStep1(next, skip)
            2 -> showStep2(next, skip, is7Steps)
            3 -> showStep3(next, skip, is7Steps)
            4 -> showStep4(next, skip, is7Steps)
            5 -> showStep5(next, skip, is7Steps)
            6 -> showStep6(next, skip, is7Steps)
            7 -> showStep7(next, skip, is7Steps)
            8 -> showStep8(next, skip, is7Steps)
            else -> {
                // Reached after Continue on step 8, when currentStep becomes 9.
                if(currentStep >= 9) {
                    sendOnboardingCompletedUserEvent()
                    val activity = (activity as MainActivity)
                    checkEditProfileNudge(activity.nudges)
                }
            }
        }
    }

    /**
     * Skipping tracks the event, then after 250 ms highlights the header's help button.
     */
    private fun showSkipTooltip() {
        trackOnboardingSkipped()
        // Runs in the view lifecycle scope, so the delayed showcase is cancelled if the view is
        // gone.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(250)
            requireActivity().getCircleShapeShowcaseView(binding.toolbarHeader.helpButton)
                .show(requireActivity())
        }
    }

    private fun trackOnboardingSkipped() {
        Analytics.with(requireContext()).track(TrackOnboarding.onOnboardingSkipped(profile, "PROFILE_TOUR"))
    }

    private fun trackTourCompletedOnboardingAction() {
        Analytics.with(requireContext()).track(TrackOnboarding.onOnboardingAction(profile, "PROFILE_TOUR_COMPLETED"))
    }

    /**
     * The server's answer to this event comes back as OnUserEventReceived, which can show the tour
     * badge sheet.
     */
    private fun sendOnboardingCompletedUserEvent() {
        // Send user event to server
        viewModel.sendUserEvent(UserEvents.PROFILE_ONBOARDING_COMPLETED.event)
        trackTourCompletedOnboardingAction()
    }

    /**
     * Step 1 highlights the community container and has no is7Steps argument; with one community
     * this step is skipped.
     */
    private fun showStep1(next: () -> Unit, skip: () -> Unit){
        requireActivity().getRectangleShapeShowcaseView(
            binding.communityContainer,
            getString(R.string.profile_tour_step_1_title),
            getString(R.string.profile_tour_step_1_description),
            getString(R.string.continue_label),
            step,
            next,
            skip
        ).show(requireActivity())
    }

    /**
     * Settings button step; is7Steps is passed so the showcase can show the shorter tour's
     * numbering.
     */
    private fun showStep2(next: () -> Unit, skip: () -> Unit, is7Steps: Boolean){
        requireActivity().getRectangleShapeShowcaseView(
            binding.settingsButton,
            getString(R.string.profile_tour_step_2_title),
            getString(R.string.profile_tour_step_2_description),
            getString(R.string.continue_label),
            step,
            next,
            skip,
            is7Steps
        ).show(requireActivity())
    }

    /**
     * Tabs are fetched by index, so step 3 expects the community-profile tab at position 0.
     */
    private fun showStep3(next: () -> Unit, skip: () -> Unit, is7Steps: Boolean) {
        // With no tab at index 0 nothing is shown and `next` is never called, which stops the tour
        // here.
        binding.tabLayout.getTabAt(0)?.let {
            requireActivity().getRectangleShapeShowcaseView(
                it.view,
                getString(R.string.community_profile),
                getString(R.string.profile_tour_step_3_description),
                getString(R.string.continue_label),
                step,
                next,
                skip,
                is7Steps
            ).show(requireActivity())
        }
    }

    private fun showStep4(next: () -> Unit, skip: () -> Unit, is7Steps: Boolean) {
        binding.tabLayout.getTabAt(1)?.let {
            requireActivity().getRectangleShapeShowcaseView(
                it.view,
                getString(R.string.academic_profile),
                getString(R.string.profile_tour_step_4_description),
                getString(R.string.continue_label),
                step,
                next,
                skip,
                is7Steps
            ).show(requireActivity())
        }
    }

    /**
     * The badges view comes from the presenter's community profile fragment. If either is null the
     * step is not shown.
     */
    private fun showStep5(next: () -> Unit, skip: () -> Unit, is7Steps: Boolean) {
        presenter?.communityProfileFragment?.getBadgesView()?.let {
            requireActivity().getRectangleShapeShowcaseView(
                it,
                getString(R.string.profile_tour_step_5_title),
                getString(R.string.profile_tour_step_5_description),
                getString(R.string.continue_label),
                step,
                next,
                skip,
                is7Steps
            ).show(requireActivity())
        }
    }

    /**
     * For the steps lower on the page, the scroll view is scrolled to the target's bottom edge
     * after layout, and the showcase is shown straight away without a delay.
     */
    private fun showStep6(next: () -> Unit, skip: () -> Unit, is7Steps: Boolean){
        presenter?.communityProfileFragment?.getFollowingAndFollowersView()
            ?.let { profileStatusPortalView ->
                binding.scrollView.post {
                    // Read inside the posted runnable so the value comes after layout.
                    val bottom = profileStatusPortalView.bottom
                    binding.scrollView.smoothScrollTo(0, bottom)
                }

                requireActivity().getRectangleShapeShowcaseView(
                    profileStatusPortalView,
                    getString(R.string.profile_tour_step_6_title),
                    getString(R.string.profile_tour_step_6_description),
                    getString(R.string.continue_label),
                    step,
                    next,
                    skip,
                    is7Steps
                ).show(requireActivity())
            }
    }

    /**
     * Highlights the rafts list from the community profile fragment, using the same
     * scroll-then-show pattern as step 6.
     */
    private fun showStep7(next: () -> Unit, skip: () -> Unit, is7Steps: Boolean){
        presenter?.communityProfileFragment?.getMyRaftsView()
            ?.let { myRaftsView ->
                binding.scrollView.post {
                    val bottom = myRaftsView.bottom
                    binding.scrollView.smoothScrollTo(0, bottom)
                }

                requireActivity().getRectangleShapeShowcaseView(
                    myRaftsView,
                    getString(R.string.my_rafts),
                    getString(R.string.profile_tour_step_7_description),
                    getString(R.string.continue_label),
                    step,
                    next,
                    skip,
                    is7Steps
                ).show(requireActivity())
            }
    }

    /**
     * Last step: its button says finish_tour, and its `next` leads to currentStep 9, which reports
     * completion.
     */
    private fun showStep8(next: () -> Unit, skip: () -> Unit, is7Steps: Boolean){
        presenter?.communityProfileFragment?.getMyActivityView()
            ?.let { myActivityView ->
                binding.scrollView.post {
                    val bottom = myActivityView.bottom
                    binding.scrollView.smoothScrollTo(0, bottom)
                }

                requireActivity().getRectangleShapeShowcaseView(
                    myActivityView,
                    getString(R.string.my_activity),
                    getString(R.string.profile_tour_step_8_description),
                    getString(R.string.finish_tour),
                    step,
                    next,
                    skip,
                    is7Steps
                ).show(requireActivity())
            }
    }

    /**
     * Builds the welcome message and makes the knowledge-base phrase in it tappable. The phrase is
     * found by text search in the formatted message, so the span covers its first occurrence.
     */
    private fun getWelcomeMessage(communityName: String): SpannableStringBuilder {
        val message = getString(R.string.added_to_community_message, communityName)
        val knowledgeBaseArticle = getString(R.string.knowledge_base_article)
        // Both strings come from resources, so the span depends on the formatted message
        // containing the phrase exactly.
        val knowledgeBaseArticleIndex = message.indexOf(knowledgeBaseArticle)
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(message)
        //documentaion
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(IntentUtils.getForcedBrowserIntent("https://support.example/solutions/articles/welcome-to-your-new-community"))
            }
        }, knowledgeBaseArticleIndex, knowledgeBaseArticleIndex + knowledgeBaseArticle.length, 0)
        return spannableStringBuilder
    }

    /**
     * Colours the completion bar and label with the primary colour and wires the header. Tapping
     * the steps label opens the completion bottom sheet.
     */
    private fun setupUI() {
        ThemeUtils.setProgressBarTintListColor(binding.completionProgress, ColorHelper.getPrimaryColor())
        ThemeUtils.setTextColor(binding.stepsCompleted, ColorHelper.getPrimaryColor())
        setupHeaderViews(binding)
        binding.stepsCompleted.setOnClickListener {
            showProfileCompletionDialog()
        }
    }

    /**
     * A fresh sheet is created on every tap and shown on parentFragmentManager.
     */
    private fun showProfileCompletionDialog() {
        val profileCompletionBottomSheetFragment = ProfileCompletionBottomSheetFragment()
        profileCompletionBottomSheetFragment.show(parentFragmentManager, profileCompletionBottomSheetFragment.tag)
    }

    /**
     * Scores profile completeness out of PROFILE_COMPLETION_STEPS, from the caller's profile
     * rather than the cached one. Example: bio set and Twitter filled but default image gives
     * 1+1+1 = 3, showing "3 of 4" with the view visible. At 4 the view is hidden once the badge is
     * earned; otherwise PROFILE_EDITED is sent, and its reply sets the earned flag.
     */
    private fun checkProfileCompletionProgress(profile: Profile) {
        // Starts at 1, so even an empty profile shows one step done.
        var progress = 1

        // Any one non-empty social handle earns the point; extra handles add nothing.
        if (!profile.socialMedia.discord.isNullOrEmpty()
            || !profile.socialMedia.twitter.isNullOrEmpty()
            || !profile.socialMedia.instagram.isNullOrEmpty()
            || !profile.socialMedia.facebook.isNullOrEmpty()) {
            progress++
        }

        // A null or empty bio earns no point.
        if (!profile.bio.isNullOrEmpty()) {
            progress++
        }

        // Earned only when profileImage.isDefault is false.
        if (!profile.profileImage.isDefault) {
            progress++
        }

        // The label and the bar use the same value, so the bar is expected to range up to
        // PROFILE_COMPLETION_STEPS.
        binding.stepsCompleted.text = getString(R.string.steps_completed_of_total, progress, PROFILE_COMPLETION_STEPS)
        binding.completionProgress.progress = progress

        // While the PROFILE_EDITED reply is pending, the view is left at whatever visibility it
        // already had.
        if (progress == PROFILE_COMPLETION_STEPS) {
            //Hide completion view
            if (sharedPreferences.completeProfileBadgeEarned) {
                binding.completionView.visibility = View.GONE
            } else {
                // Its response, handled in onUserEventReceived, sets completeProfileBadgeEarned,
                // so the next load takes the hide branch.
                viewModel.sendUserEvent(UserEvents.PROFILE_EDITED.event)
            }
        } else {
            //Show completion view
            binding.completionView.visibility = View.VISIBLE
        }
    }

    /**
     * Public so the host can push updated nudges. The presenter shows its nudge views, and the
     * profile-tour nudge is checked on each call.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        presenter?.setNudgeView(nudges)
        checkProfileTourNudge(nudges)
    }

    /**
     * Refreshes the notification count on every resume. The value arrives as
     * NotificationsCountReceived and drives the header badge.
     */
    override fun onResume() {
        super.onResume()
        viewModel.fetchNotificationsCount()
    }

    /**
     * The pk travels as a String under "pk"; a null initialTab is stored as null.
     */
    fun showAllFriends(pk: Int, initialTab: String?) {
        val bundle = Bundle()
        bundle.putString("pk", pk.toString())
        bundle.putString("FRIENDS_TAB", initialTab)
        findNavController().navigate(R.id.action_myProfileFragment_to_allFriendsFragment, bundle)
    }

    /**
     * Uses the generated Safe Args direction. Arguments are positional, so their order must match
     * the action's argument list.
     */
    fun navigateToSectionRaftPostsFragment(
        sectionPk: Int,
        sectionName: String
    ) {
        // Only sectionName and sectionPk vary; the other positional arguments are fixed for every
        // section opened from here.
        findNavController().navigate(
            MyProfileFragmentDirections.actionMyProfileFragmentToRaftPostsFragment(
                null,
                null,
                sectionName,
                null,
                false,
                false,
                true,
                true,
                0,
                sectionPk))
    }

    /**
     * Same destination as navigateToSectionRaftPostsFragment, but with a hand-built Bundle whose
     * keys must match the destination's argument names.
     */
    fun navigateToRaftPostsFragment(
        raft: Raft?,
        showEvents: Boolean,
        sectionUrl: String?,
        sectionName: String?,
        fromNav: Boolean,
        enablePin: Boolean,
        exploreSection: Boolean,
    ) {
        // Nullable values such as raft and the section fields are stored as null rather than left
        // out.
        val bundle = Bundle()
        bundle.putSerializable("raft", raft)
        bundle.putBoolean("events", showEvents)
        bundle.putString("section_name", sectionName)
        bundle.putString("api_url", sectionUrl)
        bundle.putBoolean("from_navigation", fromNav)
        bundle.putBoolean("enable_pin", enablePin)
        bundle.putBoolean("is_section", exploreSection)
        findNavController().navigate(R.id.action_myProfileFragment_to_raftPostsFragment, bundle)
    }

    /**
     * Safe Args direction; note the order here is name, url, section, explore, which differs from
     * this method's own parameter order.
     */
    fun navigateToSectionDetailFragment(
        sectionName: String?,
        sectionUrl: String?,
        explore: Boolean,
        section: ExploreSection?
    ) {
        findNavController().navigate(
            MyProfileFragmentDirections.actionMyProfileFragmentToSectionDetailFragment(
                        sectionName,
                        sectionUrl,
                        section,
                        explore))
    }

    /**
     * The cache is marked expired before leaving, in the same way as onCommunityChanged.
     */
    fun navigateToEditProfileFragment() {
        // Called before navigate, so the cache flag is set even while the edit screen is opening.
        viewModel.markUserCacheExpired()
        findNavController().navigate(R.id.action_myProfileFragment_to_editProfileFragment)
    }

    /**
     * Location filter for people search; coordinates are stored as doubles under "lat" and "long".
     */
    fun navigateToSearchResultsFragmentLocation(filter: Int, displayName: String?, latitude: Double, longitude: Double) {
        val bundle = Bundle()
        bundle.putInt("filter", filter)
        bundle.putString("filter_name", displayName)
        bundle.putDouble("lat", latitude)
        bundle.putDouble("long", longitude)
        bundle.putString("mode", SearchType.USER.toString())
        findNavController().navigate(R.id.action_myProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Company or industry filter: filterType picks which one and pk identifies the entry.
     */
    fun navigateToSearchResultsFragmentCompanyIndustry(filterType: Int, pk: Int, diplayName: String?) {
        val bundle = Bundle()
        bundle.putInt("filter", filterType)
        bundle.putInt("filter_pk", pk)
        bundle.putString("filter_name", diplayName)
        bundle.putString("mode", SearchType.USER.toString())
        findNavController().navigate(R.id.action_myProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Job filter for people search, with no pk, only a type and a display name.
     */
    fun navigateToSearchResultsFragmentJobFilter(filterType: Int, displayName: String?) {
        val bundle = Bundle()
        bundle.putInt("filter",  filterType)
        bundle.putString("filter_name", displayName)
        bundle.putString("mode", SearchType.USER.toString())
        findNavController().navigate(R.id.action_myProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * The filter type is fixed to CLASS_YEAR, and the year goes under "filter_name" as an Int.
     */
    fun navigateToSearchResultsFragmentClassYearFilter(classYear: Int) {
        val bundle = Bundle()
        bundle.putInt("filter",  SearchResultsModel.CLASS_YEAR)
        bundle.putInt("filter_name", classYear)
        bundle.putString("mode", SearchType.USER.toString())
        findNavController().navigate(R.id.action_myProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Opens the isolated post view with both the serialised post and its pk as a String.
     */
    fun navigateToPostFragment(event: PostClicked) {
        //Navigate to Isolated View
        val bundle = Bundle()
        bundle.putSerializable("post", event.post)
        bundle.putString("post_id", event.post.pk.toString())
        findNavController().navigate(R.id.action_myProfileFragment_to_isolatedViewFragment, bundle)
    }

    fun navigateToRaftFrontPageFragment(
        raftPk: Int,
        raftFeatureDefault: Int,
        showPosts: Boolean,
        showEvents: Boolean,
        notificationType: NotificationMatcher.Type
    ) {
        val bundle = Bundle()
        bundle.putInt("raft_pk", raftPk)
        bundle.putInt("raft_feature", raftFeatureDefault)
        bundle.putBoolean("show_posts", showPosts)
        bundle.putBoolean("show_events", showEvents)
        bundle.putSerializable("notification_type", notificationType)
        findNavController().navigate(
            R.id.action_myProfileFragment_to_raftFrontPageFragment, bundle)
    }

    private fun trackProfileViewed(aProfile: Profile) {
        Analytics.with(requireContext()).track(TrackProfile.onProfileViewed(aProfile, "SELF"))
        trackPageViewed()
    }

    override fun getPageName(): String {
        return "Profile Self"
    }

    /**
     * Opens another user's profile. The pk is parsed with Integer.parseInt, so a non-numeric pk
     * throws NumberFormatException.
     */
    fun navigateToProfileFragment(event: ProfileClicked) {
        val bundle = Bundle()
        bundle.putInt("user_pk", Integer.parseInt(event.pk))
        // home_community_pk is added only when the cached own profile has an active community;
        // otherwise the key is left out.
        if(sharedPreferences.ownProfile.activeCommunity != null) {
            bundle.putInt(
                "home_community_pk",
                sharedPreferences.ownProfile.activeCommunity!!.pk
            )
        }
        findNavController().navigate(R.id.action_myProfileFragment_to_userProfileFragment, bundle)
    }

    /**
     * Opens comments for a post; add_comment is passed through from the event.
     */
    fun navigateToCommentsFragment(event: CommentPostClicked) {
        val bundle = Bundle()
        bundle.putSerializable("post", event.post)
        bundle.putBoolean("add_comment", event.addComment)
        findNavController().navigate(R.id.action_myProfileFragment_to_commentsFragment, bundle)
    }

    /**
     * Opens the isolated view from an id alone, with no Post object in the bundle.
     */
    fun navigateToPostFragment(postId: String) {
        val bundle = Bundle()
        bundle.putString("post_id", postId)
        findNavController().navigate(R.id.action_myProfileFragment_to_isolatedViewFragment, bundle)
    }

    /**
     * Unlike the PostClicked overload, this one sends only the id plus the add_comment flag.
     */
    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        val bundle = Bundle()
        bundle.putString("post_id", post.pk.toString())
        bundle.putBoolean("add_comment", addComment)
        findNavController().navigate(R.id.action_myProfileFragment_to_isolatedViewFragment, bundle)
    }

    /**
     * Rooms tied to a raft open the raft channel screen. Any other room goes to the general group
     * chat overload with isRoom true, no media, messagePk 0 and no permission prompt.
     */
    fun navigateToGroupChatFragment(chatRoom: Room) {
        // `raft.name` is read directly below, which relies on Kotlin smart-casting the checked
        // property.
        if (chatRoom.raft != null) {
            val bundle = Bundle()
            bundle.putInt("room_pk", chatRoom.pk.toInt())
            bundle.putString("room_name", chatRoom.name)
            bundle.putString("raft_name", chatRoom.raft.name)
            findNavController().navigate(R.id.action_myProfileFragment_to_raftChannelFragment, bundle)
        } else {
            // The pk is converted with toInt, as in the branch above.
            navigateToGroupChatFragment(chatRoom.pk.toInt(), chatRoom.name, true, null, 0, false)
        }
    }

    /**
     * Opens group chat; the media URI may be null and is stored as null.
     */
    fun navigateToGroupChatFragment(
        chatId: Int,
        roomName: String?,
        isRoom: Boolean,
        mediaUri: Uri?,
        messagePk: Int?,
        showPermissions: Boolean
    ) {
        val bundle = Bundle()
        bundle.putInt("room_pk", chatId)
        bundle.putString("room_name", roomName)
        bundle.putBoolean("room", isRoom)
        bundle.putParcelable("media_uri", mediaUri)
        // message_pk is written only when given, so a null leaves the key out rather than storing
        // a placeholder.
        if (messagePk != null) {
            bundle.putInt("message_pk", messagePk)
        }
        bundle.putBoolean("show_permission", showPermissions)
        findNavController().navigate(R.id.action_myProfileFragment_to_groupChatFragment, bundle)
    }

    /**
     * Plain navigation with no arguments.
     */
    fun navigateToNotificationsSettingsFragment() {
        findNavController().navigate(R.id.action_myProfileFragment_to_notificationsSettingsFragment)
    }

    /**
     * Loads the community logo when an active community exists and sets the header click
     * listeners. Most taps post events on the app bus; the notifications animation also marks the
     * nudge clicked.
     */
    private fun setupHeaderViews(binding: FragmentMyProfileBinding) {
        with(binding.toolbarHeader) {
            //community image
            if (profile.activeCommunity != null) {
                // Uses the fragment's profile, not the cached ownProfile; with no active community
                // the old image is left in place.
                ViewUtils.loadOptimizedSizeImage(activity, profile.activeCommunity!!.logo?.url, headerCommunityImage)
            }

            // The switcher itself is opened by whichever bus subscriber handles
            // OpenCommunitySwitcherEvent.
            headerCommunityImage.setOnClickListener {
                BusProvider.getInstance().post(OpenCommunitySwitcherEvent())
            }

            helpButton.setOnClickListener {
                BusProvider.getInstance().post(OnHelpButtonClicked())
            }
            headerSearchBar.setOnClickListener {
                BusProvider.getInstance().post(OnSearchBarClicked())
            }
            notificationsContainer.setOnClickListener {
                BusProvider.getInstance().post(NotificationsScreenClicked())
            }

            // Reports the notifications nudge as clicked, then asks the presenter to hide the
            // animation.
            notificationsAnimationView.setOnClickListener {
                onNudgeClicked()
                presenter?.hideNotificationsNudge()
            }
        }
    }

    /**
     * Posts one click event for each nudge titled NOTIFICATIONS; with none, or with null nudges,
     * nothing is posted.
     */
    private fun onNudgeClicked() {
        val activity = (activity as MainActivity)
        // Casts the host to MainActivity to read its nudges.
        activity.nudges?.forEach { nudge ->
            if (nudge.title == NudgeData.NOTIFICATIONS.title) {
                bus.post(NotificationsNudgeClickEvent(nudge))
            }
        }
    }

    /**
     * Opens the search screen with no arguments.
     */
    fun navigateToSearchFragment() {
        findNavController().navigate(R.id.action_myProfileFragment_to_searchFragment)
    }

    /**
     * Opens the notifications list; the header badge is updated separately through onResume.
     */
    fun navigateToNotificationsFragment() {
        findNavController().navigate(R.id.action_myProfileFragment_to_notificationsFragment)
    }

    /**
     * room_pk stays a nullable String here, unlike the Int used by the chat screens.
     */
    fun navigateToChannelRequestsFragment(roomPk: String?, mode: Int) {
        val bundle = Bundle()
        bundle.putString("room_pk", roomPk)
        bundle.putInt("mode", mode)
        findNavController().navigate(R.id.action_myProfileFragment_to_channelRequestsFragment, bundle)
    }

    /**
     * Empty query with a caller-supplied mode string, such as a SearchType value.
     */
    fun navigateToSearchResultsFragment(mode: String) {
        val bundle = Bundle()
        bundle.putString("query", "")
        bundle.putString("mode", mode)
        findNavController().navigate(R.id.action_myProfileFragment_to_searchResultsFragment, bundle)
    }

    /**
     * Re-runs the header setup, which reloads the logo for the current active community and
     * re-sets the same listeners.
     */
    fun refreshActiveCommunity() {
        setupHeaderViews(binding)
    }

    /**
     * The badge only toggles visibility; the count itself is not written to a view here.
     */
    private fun updateNotificationsCounter(count: Int) {
        // Zero or negative counts hide the badge, and any positive count shows it.
        binding.toolbarHeader.notificationsCount.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
