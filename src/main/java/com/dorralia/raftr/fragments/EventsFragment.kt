/*
 * Runs the events feed screen. It keeps one inflated binding across view recreation, builds an
 * EventsPresenter once, and offers public navigation methods to posts, profiles, chats, maps and
 * search. It also drives a guided events tour. When the nudge list holds the events-tour nudge, it
 * launches OnboardingEventsActivity, and an OK result starts a seven-step showcase sequence
 * counted by step, with continue and skip callbacks shared by every step. Finishing the tour sends
 * a user event through PostViewModel, and the postsState flow collected from onCreate shows a
 * badge sheet when a tour-completed event reports an award.
 */
package com.dorralia.raftr.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.analytics.onboarding.TrackOnboarding
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.databinding.FragmentEventsFeedBinding
import com.dorralia.raftr.events.CommentPostClicked
import com.dorralia.raftr.events.PostClicked
import com.dorralia.raftr.events.ProfileClicked
import com.dorralia.raftr.events.eventscomponent.OpenEventsMapEvent
import com.dorralia.raftr.events.explore.InterestEventCardSuccessEvent
import com.dorralia.raftr.events.explore.OpenPostDetailEvent
import com.dorralia.raftr.events.home.NavigationCreateClickedEvent
import com.dorralia.raftr.events.posts.RefreshHomePostsEvent
import com.dorralia.raftr.explore.NotificationsNudgeClickEvent
import com.dorralia.raftr.explore.NudgeViewedEvent
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.mvp.model.fragment.EventsModel
import com.dorralia.raftr.mvp.presenter.fragment.EventsPresenter
import com.dorralia.raftr.mvp.view.fragment.EventsView
import com.dorralia.raftr.nudge.NudgeData
import com.dorralia.raftr.nudge.UserNudge
import com.dorralia.raftr.onboarding.events.EventsTourBadgeBottomSheetFragment
import com.dorralia.raftr.onboarding.events.OnboardingEventsActivity
import com.dorralia.raftr.post.PostState
import com.dorralia.raftr.post.PostViewModel
import com.dorralia.raftr.userevent.model.UserEvent
import com.dorralia.raftr.userevent.model.UserEvents
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ChatUtils
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.NotificationMatcher
import com.dorralia.raftr.utils.SearchType
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.getCircleShapeShowcaseView
import com.dorralia.raftr.utils.getRectangleShapeShowcaseView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class EventsFragment : BaseFragment() {

    /**
     * Nullable and created only once, so a recreated view reuses the same inflated views instead
     * of inflating new ones.
     */
    private var binding: FragmentEventsFeedBinding? = null
    private var presenter: EventsPresenter? = null
    override val viewModel: PostViewModel by sharedViewModel()
    override fun getPageName(): String {
        return "Feed Events"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observePostsState()
    }

    private fun observePostsState() {
        lifecycleScope.launch {
            // Collecting in the fragment's lifecycleScope from onCreate ties this to the fragment
            // rather than its view. repeatOnLifecycle cancels the collection below STARTED and
            // starts it again each time the fragment returns to STARTED.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.postsState.collect { state ->
                    handlePostsState(state)
                }
            }
        }
    }

    /**
     * Only OnUserEventReceived is acted on; every other PostState is ignored here.
     */
    private fun handlePostsState(state: PostState) {
        when (state) {
            is PostState.OnUserEventReceived -> {
                onUserEventReceived(state.userEvent)
            }
            else -> {
                /**Do nothing */
            }
        }
    }

    private fun onUserEventReceived(userEvent: UserEvent) {
        // Shows the badge only for the tour-completed event, and only when extraInfo is present
        // with isAwarded true. A null extraInfo counts as not awarded.
        if (userEvent.event == UserEvents.EVENT_FEED_TOUR_COMPLETED.event) {
            if (userEvent.extraInfo?.isAwarded == true) {
                val badge = EventsTourBadgeBottomSheetFragment.newInstance(userEvent)
                badge.show(parentFragmentManager, badge.tag)
            }
        }
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflation happens only on the first call; later calls return the same root view.
        if (binding == null) {
            binding = FragmentEventsFeedBinding.inflate(inflater, container, false)
        }
        return binding!!.root
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        setIsBackgroundAware(true)
        // The presenter is built once, and only after the binding exists; later calls return the
        // existing instance.
        if (presenter == null && binding != null) {
            presenter =
                EventsPresenter(
                    EventsModel(),
                    EventsView(this, binding!!), activityPresenter, { onNudgeClicked() },
                    { navigateToSearchResultsFragment(false) }
                )
        }
        return presenter!!
    }

    /**
     * Posts one NotificationsNudgeClickEvent for each nudge whose title matches the notifications
     * nudge. Nothing is posted when the activity's nudges are null.
     */
    private fun onNudgeClicked() {
        (activity as MainActivity).nudges?.forEach {
            if (it.title == NudgeData.NOTIFICATIONS.title)
                bus.post(NotificationsNudgeClickEvent(it))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUi()
        presenter?.initialize()
        trackEventsPageViewed()
        // Nudges come from the host activity, so the tour check runs only when that activity is a
        // MainActivity.
        if (activity is MainActivity) {
            setNudgeView((activity as MainActivity).nudges)
        }
    }

    private fun setupUi() {
        binding?.let { binding ->
            ThemeUtils.setBackgroundTintListColor(binding.createButton, ColorHelper.getPrimaryColor())
            binding.createButton.setOnClickListener {
                onCreateClicked()
            }
        }
    }

    /**
     * Current tour step: 1 to 7 select a showcase, callbackContinue moves it on, and any value of
     * 8 or more ends the tour.
     */
    private var step = 1

    /**
     * Every step's showcase shares this callback, and the tour advances by bumping step and
     * dispatching again. For example, continue on step 7 makes step 8 and sends the completion
     * event.
     */
    private val callbackContinue = {
        step++
        showNextStep()
    }

    private val callbackSkip = {
        showSkipTooltip()
    }

    /**
     * Reached both from a step's skip button and from a non-OK result of the onboarding activity.
     * The 250 ms delay runs in the view lifecycle scope, so the help-button showcase is dropped if
     * the view is destroyed first. Nothing shows when the header has no help button.
     */
    internal fun showSkipTooltip() {
        trackOnboardingSkipped()
        binding?.header?.helpButton?.let { helpButton ->
            viewLifecycleOwner.lifecycleScope.launch {
                delay(250)
                getCircleShapeShowcaseView(
                    requireActivity(),
                    helpButton,
                ).show(requireActivity())
            }
        }
    }

    private fun trackOnboardingSkipped() {
        Analytics.with(requireContext())
            .track(TrackOnboarding.onOnboardingSkipped(profile, "EVENTS_TOUR"))
    }

    private fun onCreateClicked() {
        BusProvider.getInstance().post(
            NavigationCreateClickedEvent(
                null,
                true,
                "contextual_post",
                null,
                null,
                401,
                "HOME",
                "events_order",
            ),
        )
    }

    /**
     * Passes the nudges to the presenter, then looks for the tour nudge; a null list skips that
     * check.
     */
    fun setNudgeView(nudges: List<UserNudge>?) {
        presenter?.setNudgeView(nudges)
        checkEventsTourNudge(nudges)
    }

    private fun checkEventsTourNudge(nudges: List<UserNudge>?) {
        // Only the first nudge titled like the events-tour nudge is used. It is reported as viewed
        // at once, and the onboarding activity opens one second later unless the view has been
        // destroyed by then.
        nudges?.find { it.title == NudgeData.EVENT_FEED_TOUR.title }?.let { nudge ->
            bus.post(NudgeViewedEvent(nudge))
            viewLifecycleOwner.lifecycleScope.launch {
                delay(1000)
                showEventsNudge()
            }
        }
    }

    private fun showEventsNudge() {
        val intent = Intent(requireContext(), OnboardingEventsActivity::class.java)
        eventsNudgeActivityResult.launch(intent)
    }

    /**
     * Registered in a field initializer, which runs during construction, before the fragment is
     * created, as AndroidX requires for result launchers.
     */
    private val eventsNudgeActivityResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        ActivityResults.checkResult(result) { isOk, _ ->
            if (isOk) {
                startEventsTour()
            } else {
                showSkipTooltip()
            }
        }
    }

    /**
     * Sets the inner events fragment to its default community filter and expands its layout, then
     * restarts the count at 1. Calling it again restarts the tour from the first step.
     */
    fun startEventsTour() {
        presenter?.getEventsFragment()?.also {
            it.setDefaultCommunityFilter()
            it.expandLayout()
        }
        step = 1
        showNextStep()
    }

    private fun showNextStep() {
        // A step below 1 matches no branch and does nothing. Each step shows a showcase over a
        // view from the inner events fragment, except step 7, which uses this screen's create
        // button.
        when (step) {
            1 -> showStep1()
            2 -> showStep2()
            3 -> showStep3()
            4 -> showStep4()
            5 -> showStep5()
            6 -> showStep6()
            7 -> showStep7()
            in 8..Int.MAX_VALUE -> sendOnboardingCompletedUserEvent()
        }
    }

    /**
     * Sends the same event name that onUserEventReceived checks for, then records the completion
     * in analytics.
     */
    private fun sendOnboardingCompletedUserEvent() {
        viewModel.sendUserEvent(UserEvents.EVENT_FEED_TOUR_COMPLETED.event)
        trackTourCompletedOnboardingAction()
    }

    private fun trackTourCompletedOnboardingAction() {
        Analytics.with(requireContext())
            .track(TrackOnboarding.onOnboardingAction(profile, "EVENTS_TOUR_COMPLETED"))
    }

    /**
     * Each step method does nothing when its target view is null. Since only callbackContinue
     * advances step, the tour then stays at that step with nothing on screen.
     */
    private fun showStep1() {
        presenter?.getEventsFragment()?.geTimelyContentView()?.let { view ->
            getRectangleShapeShowcaseView(
                requireActivity(),
                view,
                getString(R.string.events_tour_step_1_title),
                getString(R.string.events_tour_step_1_description),
                getString(R.string.continue_label),
                step,
                callbackContinue,
                callbackSkip,
                true,
            ).show(requireActivity())
        }
    }

    private fun showStep2() {
        presenter?.getEventsFragment()?.filterByView?.let { view ->
            getRectangleShapeShowcaseView(
                requireActivity(),
                view,
                getString(R.string.events_tour_step_2_title),
                getString(R.string.events_tour_step_2_description),
                getString(R.string.continue_label),
                step,
                callbackContinue,
                callbackSkip,
                true,
            ).show(requireActivity())
        }
    }

    private fun showStep3() {
        presenter?.getEventsFragment()?.filtersView?.let { view ->
            getRectangleShapeShowcaseView(
                requireActivity(),
                view,
                getString(R.string.events_tour_step_3_title),
                getString(R.string.events_tour_step_3_description),
                getString(R.string.continue_label),
                step,
                callbackContinue,
                callbackSkip,
                true,
            ).show(requireActivity())
        }
    }

    private fun showStep4() {
        presenter?.getEventsFragment()?.eventOptionsView?.let { view ->
            getCircleShapeShowcaseView(
                requireActivity(),
                view,
                getString(R.string.events_tour_step_4_title),
                getString(R.string.events_tour_step_4_description),
                getString(R.string.continue_label),
                step,
                callbackContinue,
                callbackSkip,
                true,
            ).show(requireActivity())
        }
    }

    private fun showStep5() {
        presenter?.getEventsFragment()?.eventInterestView?.let { view ->
            getCircleShapeShowcaseView(
                requireActivity(),
                view,
                getString(R.string.events_tour_step_5_title),
                getString(R.string.events_tour_step_5_description),
                getString(R.string.continue_label),
                step,
                callbackContinue,
                callbackSkip,
                true,
            ).show(requireActivity())
        }
    }

    private fun showStep6() {
        presenter?.getEventsFragment()?.eventButtonsView?.let { view ->
            getRectangleShapeShowcaseView(
                requireActivity(),
                view,
                getString(R.string.events_tour_step_6_title),
                getString(R.string.events_tour_step_6_description),
                getString(R.string.continue_label),
                step,
                callbackContinue,
                callbackSkip,
                true,
            ).show(requireActivity())
        }
    }

    private fun showStep7() {
        // The last step labels its button finish_tour instead of continue, but pressing it still
        // runs callbackContinue, which moves step to 8.
        binding?.createButton?.let { view ->
            getCircleShapeShowcaseView(
                requireActivity(),
                view,
                getString(R.string.events_tour_step_7_title),
                getString(R.string.events_tour_step_7_description),
                getString(R.string.finish_tour),
                step,
                callbackContinue,
                callbackSkip,
                true,
            ).show(requireActivity())
        }
    }

    /**
     * Sends the events-specific analytics event and then the base page-view event, so each view of
     * this screen produces both.
     */
    private fun trackEventsPageViewed() {
        Analytics.with(requireContext())
            .track(TrackEvents.onEventsPageViewed(profile, "COMMUNITY"))
        trackPageViewed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter!!.onActivityResult(requestCode, resultCode, data)
    }

    fun navigateToRaftFrontPageFragment(
        raftPk: Int,
        raftFeatureDefault: Int = -1,
        showPosts: Boolean = false,
        showEvents: Boolean = false,
        notificationType: NotificationMatcher.Type? = null,
        post: Post? = null,
    ) {
        // raft_feature defaults to -1, and notification_type is stored even when null. post is put
        // only when given, so otherwise the target sees no post key at all.
        findNavController().navigate(
            R.id.action_eventsFragment_to_raftFrontPageFragment,
            Bundle().apply {
                putInt("raft_pk", raftPk)
                putInt("raft_feature", raftFeatureDefault)
                putBoolean("show_posts", showPosts)
                putBoolean("show_events", showEvents)
                putSerializable("notification_type", notificationType)
                if (post != null) {
                    putSerializable("post", post)
                }
            },
        )
    }

    fun navigateToProfileFragment(event: ProfileClicked) {
        // The event carries pk as a string, so the own profile's pk is converted to a string for
        // the comparison. A match opens the own-profile screen and returns.
        if (event.pk == sharedPreferences.ownProfile.pk.toString()) {
            findNavController().navigate(
                R.id.action_eventsFragment_to_myProfileFragment,
                Bundle(),
            )
            return
        }
        val args = Bundle()

        val profile = Profile(
            event.name,
            event.imageUrl,
            event.pk.toInt(),
        )
        // Another user's profile opens only for a positive pk; a pk of "0", for example, navigates
        // nowhere.
        if (profile.pk != null && profile.pk!! > 0) {
            args.putInt("user_pk", profile.pk!!)
            args.putInt("home_community_pk", sharedPreferences.ownProfile.activeCommunity.pk)
            findNavController().navigate(R.id.action_eventsFragment_to_userProfileFragment, args)
        }
    }

    fun navigateToProfileFragment(profile: Profile, activityCommunityPk: Int) {
        findNavController().navigate(EventsFragmentDirections.actionEventsFragmentToUserProfileFragment(profile.pk.toString(), activityCommunityPk))
    }

    fun navigateToNotificationsFragment() {
        findNavController().navigate(
            EventsFragmentDirections.actionEventsFragmentToNotificationsFragment(),
        )
    }

    fun navigateToSearchFragment() {
        findNavController().navigate(
            EventsFragmentDirections.actionEventsFragmentToSearchFragment(),
        )
    }

    /**
     * Takes the Safe Args route with an empty query and the RAFT search type. The presenter's
     * search callback calls it with false. The String overload below instead passes a raw Bundle
     * with the given mode.
     */
    fun navigateToSearchResultsFragment(isYourRafts: Boolean) {
        findNavController().navigate(
            EventsFragmentDirections.actionEventsFragmentToSearchResultsFragment(
                isYourRafts,
                SearchType.RAFT.toString(),
                "",
            ),
        )
    }

    fun reloadEvents(event: RefreshHomePostsEvent) {
        presenter?.reloadEvents(event)
    }

    fun filterMySchedule() {
        presenter?.filterMySchedule()
    }

    fun onEventsMapClicked(event: OpenEventsMapEvent) {
        findNavController().navigate(
            EventsFragmentDirections.actionEventsFragmentToEventsMapFragment(
                event.since,
                event.until,
                event.post,
                event.`public`,
            ),
        )
    }

    fun navigateToPostFragment(event: PostClicked) {
        val args = Bundle()
        args.putString("post_id", event.post.pk.toString())
        findNavController().navigate(R.id.action_eventsFragment_to_isolatedViewFragment, args)
    }

    fun navigateToPostFragment(event: OpenPostDetailEvent) {
        val args = Bundle()
        args.putString("post_id", event.postId)
        findNavController().navigate(R.id.action_eventsFragment_to_isolatedViewFragment, args)
    }

    fun navigateToPostFragment(postId: String) {
        val args = Bundle()
        args.putString("post_id", postId)
        findNavController().navigate(R.id.action_eventsFragment_to_isolatedViewFragment, args)
    }

    fun navigateToPostFragment(
        postId: String,
        showCheckIn: Boolean,
        autoCheckIn: Boolean,
        autoCheckOut: Boolean,
        fromNav: Boolean,
        taskId: String? = null,
        itemId: String? = null,
    ) {
        val args = Bundle()
        args.putString("post_id", postId)
        args.putBoolean("show_check_in", showCheckIn)
        args.putBoolean("auto_check_in", autoCheckIn)
        args.putBoolean("auto_check_out", autoCheckOut)
        // itemId takes precedence over taskId. With itemId null and taskId "t1", item_id is "t1"
        // and to_list_item is true; with both null, item_id is null and to_list_item is false.
        args.putString("item_id", itemId ?: taskId)
        args.putBoolean("to_list_item", taskId != null || itemId != null)
        findNavController().navigate(R.id.action_eventsFragment_to_isolatedViewFragment, args)
    }

    fun navigateToPostFragment(post: Post, addComment: Boolean) {
        val args = Bundle()
        args.putString("post_id", post.pk.toString())
        args.putBoolean("add_comment", addComment)
        findNavController().navigate(R.id.action_eventsFragment_to_isolatedViewFragment, args)
    }

    fun navigateToCommentsFragment(event: CommentPostClicked) {
        val args = Bundle()
        args.putString("post_id", event.post.pk.toString())
        args.putBoolean("add_comment", event.addComment)
        findNavController().navigate(R.id.action_eventsFragment_to_isolatedViewFragment, args)
    }

    fun setInterestImageResource(event: InterestEventCardSuccessEvent) {
        // When the post is of interest, the background image is cleared and the view shown;
        // otherwise the solid interested icon is set and the view hidden.
        if (event.post.interest.isMyInterest) {
            event.background.setImageDrawable(null)
            event.view.visibility = View.VISIBLE
        } else {
            event.background.setImageResource(R.drawable.ic_interested_solid)
            event.view.visibility = View.GONE
        }
    }

    fun navigateToMyProfileFragment() {
        val args = Bundle()
        findNavController().navigate(R.id.action_eventsFragment_to_myProfileFragment, args)
    }

    fun navigateToGroupChatFragment(profile: Profile, messagePk: Int, showPermissions: Boolean) {
        findNavController().navigate(
            EventsFragmentDirections.actionEventsFragmentToGroupChatFragment(
                profile.pk!!,
                profile.name,
                false,
                null,
                showPermissions,
                messagePk,
            ),
        )
    }

    fun navigateToChatGroupFragment(roomPk: Int, roomName: String?, isRoom: Boolean) {
        val args = Bundle()
        args.putInt("room_pk", roomPk)
        args.putString("room_name", roomName)
        args.putBoolean("room", isRoom)
        findNavController().navigate(R.id.action_eventsFragment_to_raftChannelFragment, args)
    }

    fun navigateToGroupChatFragment(roomPk: Int, roomName: String, isFromDeeplink: Boolean = false) {
        val args = Bundle()
        args.putInt("room_pk", roomPk)
        args.putString("room_name", roomName)
        args.putBoolean("isFromDeeplink", isFromDeeplink)
        findNavController().navigate(R.id.action_eventsFragment_to_groupChatFragment, args)
    }

    fun navigateToGroupChatFragment(chatRoom: Room) {
        // A room tied to a raft opens the raft channel with the raft's name. Any other room opens
        // group chat with a name from ChatUtils and isFromDeeplink false.
        chatRoom.raft?.let { _ ->
            val args = Bundle()
            args.putInt("room_pk", chatRoom.pk.toInt())
            args.putString("room_name", chatRoom.name)
            args.putString("raft_name", chatRoom.raft.name)
            findNavController().navigate(R.id.action_eventsFragment_to_raftChannelFragment, args)
        } ?: run {
            navigateToGroupChatFragment(chatRoom.pk.toInt(), ChatUtils.getChatRoomName(chatRoom))
        }
    }

    fun navigateToChannelRequestsFragment(roomPk: String?, mode: Int) {
        val args = Bundle()
        args.putString("room_pk", roomPk)
        args.putInt("mode", mode)
        findNavController().navigate(R.id.action_eventsFragment_to_channelRequestsFragment, args)
    }

    fun navigateToMessagesFragment(mediaUri: Uri?) {
        findNavController().navigate(
            EventsFragmentDirections.actionEventsFragmentToCreateMessageFragment(
                CreateMessageFragment.NewMessageType.ALL,
                mediaUri,
            ),
        )
    }

    fun navigateToRaftComposerFragment() {
        findNavController().navigate(R.id.action_eventsFragment_to_raftComposerFragment)
    }

    fun navigateToSearchResultsFragment(mode: String) {
        val args = Bundle()
        args.putString("query", "")
        args.putString("mode", mode)
        findNavController().navigate(R.id.action_eventsFragment_to_searchResultsFragment, args)
    }

    companion object {
        /** Arguments of the events screen; fromNav as for the other screens it opens. */
        @JvmStatic
        fun newBundle(fromNav: Boolean): Bundle = Bundle().apply { putBoolean("from_navigation", fromNav) }
    }
}

/**
 * True only when the list is non-null and contains a nudge titled like the interest nudge; a null
 * or empty list gives false.
 */
fun shouldShowInterestNudge(nudges: List<UserNudge>?) =
    nudges?.any { it.title == NudgeData.EVENT_INTEREST.title } == true
