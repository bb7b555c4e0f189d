/*
 * Shows one event post full screen and runs the attendee and admin flows for check-in, check-out,
 * registration and post-event feedback. The Post comes in serialized in the arguments and is
 * stored on the shared view model together with the viewer's profile. From then on the view model
 * drives the screen: its eventViewState flow is sent to handleEventIsolatedViewState, which hands
 * each state to a handler that updates views or opens a bottom sheet. Its loadingState LiveData
 * shows and hides the loading overlay. QR scans started here return through two activity-result
 * launchers that ask the view model to check the member in or out.
 */
package com.dorralia.raftr.isolatedview

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.LocationMapActivity
import com.dorralia.raftr.activities.QRScanActivity
import com.dorralia.raftr.adapters.PostImagesAdapter
import com.dorralia.raftr.adapters.loadBlurredImage
import com.dorralia.raftr.analytics.Analytics
import com.dorralia.raftr.analytics.events.TrackEvents
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Event.CheckInMethod
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.base.BaseFragment
import com.dorralia.raftr.base.BaseFragmentPresenter
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.checkin.dialog.AdminQRCheckInBottomSheetFragment
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentEventIsolatedViewBinding
import com.dorralia.raftr.events.OnVideoClicked
import com.dorralia.raftr.events.posts.ExportEventToCalendarEvent
import com.dorralia.raftr.events.posts.TopicsClickedEvent
import com.dorralia.raftr.isolatedview.checkout.AutomaticCheckOutBottomSheetFragment
import com.dorralia.raftr.isolatedview.checkout.CheckOutCompletedBottomSheetFragment
import com.dorralia.raftr.isolatedview.checkout.ManualCheckOutBottomSheetFragment
import com.dorralia.raftr.isolatedview.checkout.QRCheckOutBottomSheetFragment
import com.dorralia.raftr.isolatedview.feedback.CommentFeedbackBottomSheetFragment
import com.dorralia.raftr.isolatedview.feedback.FeedbackSubmittedBottomSheetFragment
import com.dorralia.raftr.isolatedview.feedback.FeedbackType
import com.dorralia.raftr.isolatedview.feedback.RatingFeedbackBottomSheetFragment
import com.dorralia.raftr.isolatedview.feedback.SatisfactionFeedbackBottomSheetFragment
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.EntityUtils
import com.dorralia.raftr.utils.ImageUtils
import com.dorralia.raftr.utils.IntentUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.utils.playVideo
import com.dorralia.raftr.utils.setMultiplePagePager
import com.dorralia.raftr.views.AttendeeCheckInBottomSheetFragment
import com.dorralia.raftr.views.LocationCheckInFailedBottomSheetFragment
import com.dorralia.raftr.views.SelfCheckedInBottomSheetFragment
import com.dorralia.raftr.widgets.ExoVideoHandler
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar

class EventIsolatedViewFragment : BaseFragment() {

    /**
     * Assigned in onCreateView; every view access below depends on it, so no view-touching method
     * may run before that.
     */
    private lateinit var binding: FragmentEventIsolatedViewBinding
    /**
     * Created only by setUpVideo, when the post has a video and no images; otherwise it stays
     * null, which is why onPause and onResume use safe calls.
     */
    private var videoHandler: ExoVideoHandler? = null
    /**
     * Kept so that onSelfCheckInReceived can dismiss the sheet that started the check-in once the
     * result arrives; closeAttendeeBottomSheet clears it.
     */
    private var attendeeBottomSheet: AttendeeCheckInBottomSheetFragment? = null
    /**
     * Koin's sharedViewModel scopes this to the host activity, so the post and profile set here
     * are visible to other fragments of the same activity that use the same view model.
     */
    public override val viewModel: EventIsolatedViewViewModel by sharedViewModel()
    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * while the fragment is being created, not later in a click handler. The lambda passed to
     * ActivityResults.checkResult records a QR_Scan check-in.
     */
    private val checkInScanResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        ActivityResults.checkResult(result) { _, _ ->
            viewModel.checkInMember(CheckInMethod.QR_Scan)
        }
    }
    /**
     * Check-out twin of checkInScanResult; navigateToCheckInScan chooses between the two by the
     * mode string it is given.
     */
    private val checkOutScanResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        ActivityResults.checkResult(result) { _, _ ->
            viewModel.checkOutMember(CheckInMethod.QR_Scan)
        }
    }

    companion object {
        const val CHECK_OUT_COMPLETED = "check_out_completed"
        /**
         * Bundle key shared by newInstance, which writes the post, and onViewCreated, which reads
         * it back.
         */
        private const val POST = "POST"

        /**
         * Only the post is put in the bundle, so the auto_check_in, auto_check_out and add_comment
         * flags read later all fall back to false unless a caller adds them to the arguments.
         * requireArguments in onViewCreated throws if the fragment was built without any
         * arguments.
         */
        fun newInstance(post: Post): EventIsolatedViewFragment {
            val bundle = Bundle()
            bundle.putSerializable(POST, post)
            val eventFragment = EventIsolatedViewFragment()
            eventFragment.arguments = bundle
            return eventFragment
        }
    }

    override fun setPresenterInstance(): BaseFragmentPresenter {
        TODO("Not yet implemented")
    }

    override fun onCreateViewEvent(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        TODO("Not yet implemented")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflated with attachToParent false because the fragment manager attaches the returned
        // root itself.
        binding = FragmentEventIsolatedViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts collecting state
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle stops collecting when the lifecycle drops below STARTED and starts
            // again on return. Because it waits for STARTED, collection begins after this method
            // has already stored the post on the view model.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.eventViewState.collect { state ->
                    handleEventIsolatedViewState(state)
                }
            }
        }

        observeLoadingState()

        // The explicit cast to Post fails if the argument is missing.
        val post: Post = requireArguments().getSerializableCompat(POST, Post::class.java) as Post
        viewModel.post = post
        // The profile is stored before any view model request, so the requests started next can
        // read it.
        viewModel.profile = getProfile()
        viewModel.fetchGoogleWalletPass()
        // Only attendees of events that allow check-in ask for their own check-in. The answer
        // arrives as OnMyCheckInReceived or OnFetchMyCheckInFailed, so for authors and aliases
        // neither handler is triggered from this call.
        if (post.event != null && post.event.isCheckinAllowed &&
            !post.isPostAuthorOrAlias(getProfile())
        ) {
            viewModel.getMyEventCheckIn(false)
        }
        if (post.event != null) {
            trackEventViewed(post)
        }
        // Views are set up before the auto check-in/out and the feedback check, so any dialog they
        // open appears over a fully built screen.
        setupUi()
        setupEvent(post)
        setupEventComments(post)
        checkAutoCheckIn()
        checkAutoCheckOut()
        checkEventFeedback(post)
    }

    /**
     * Feedback is asked for only after the event and its check-in window are both over, and, when
     * check-out exists, after the check-out window closes too. For example, an ended event with
     * feedback allowed, nothing submitted, check-in window closed and check-out not allowed opens
     * a dialog at once.
     */
    private fun checkEventFeedback(post: Post) {
        val event = post.event
        if (event.isFeedbackAllowed && !event.isFeedbackSubmitted &&
            event.hasEnded() && event.isCheckInWindowClosed &&
            (!event.isCheckoutAllowed || event.isCheckOutWindowClosed)
        ) {
            // feedbackType is compared with the FeedbackType ids, and any other value falls
            // through to the comment-only dialog.
            when (event.feedbackType) {
                FeedbackType.SATISFACTION.id -> {
                    showSatisfactionFeedbackDialog()
                }

                FeedbackType.RATING.id -> {
                    showRatingFeedbackDialog()
                }

                else -> {
                    showCommentFeedbackDialog()
                }
            }
        }
    }

    /**
     * The auto_check_in argument records a QR_Scan check-in right away, as if the scan had already
     * succeeded, without opening the scanner.
     */
    private fun checkAutoCheckIn() {
        arguments?.let { args ->
            val isAutoCheckIn = args.getBoolean("auto_check_in", false)
            if (isAutoCheckIn) {
                viewModel.checkInMember(CheckInMethod.QR_Scan)
            }
        }
    }

    /**
     * Same as checkAutoCheckIn, but records a QR_Scan check-out when auto_check_out is set.
     */
    private fun checkAutoCheckOut() {
        arguments?.let { args ->
            val isAutoCheckOut = args.getBoolean("auto_check_out", false)
            if (isAutoCheckOut) {
                viewModel.checkOutMember(CheckInMethod.QR_Scan)
            }
        }
    }

    /**
     * Applies the primary color to the attendee check-in button and to both admin "view attendees"
     * buttons, whether or not those panels become visible.
     */
    private fun setupUi() {
        ThemeUtils.setBackgroundTintListColor(binding.checkInButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(
            binding.adminCheckIn.viewAttendeesButton,
            ColorHelper.getPrimaryColor(),
        )
        ThemeUtils.setBackgroundTintListColor(
            binding.adminCheckOut.viewAttendeesButton,
            ColorHelper.getPrimaryColor(),
        )
    }

    private fun trackEventViewed(post: Post) {
        Analytics
            .with(requireActivity())
            .track(
                TrackEvents.onEventViewed(
                    getProfile(),
                    post,
                ),
            )
    }

    /**
     * postDetail names the row that was tapped; setupEvent passes "LOCATION", "VIDEO_CONFERENCE"
     * or "TICKETING_LINK".
     */
    private fun trackEventDetailOpened(
        post: Post,
        postDetail: String,
    ) {
        Analytics
            .with(requireActivity())
            .track(
                TrackEvents.onEventDetailOpened(
                    getProfile(),
                    post,
                    post.chatroom,
                    post.raft,
                    postDetail,
                ),
            )
    }

    private fun observeLoadingState() {
        val loadingStateLiveData = viewModel.loadingState
        // Observed with viewLifecycleOwner, so the observer is removed when the view is destroyed
        // and cannot reach a stale binding.
        loadingStateLiveData.observe(viewLifecycleOwner) { state ->
            when (state) {
                is LoadingState.Loading -> {
                    showLoading()
                }

                is LoadingState.OnIdle -> {
                    hideLoading()
                }
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    private fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    /**
     * Maps each view state to one handler. States not listed fall to the else branch and are
     * ignored. The check-in count, my-check-in, check-in-failed and self-check-in handlers call
     * viewModel.setIdle at their end; the others do not.
     */
    internal fun handleEventIsolatedViewState(state: EventViewState) {
        when (state) {
            is EventViewState.OnCheckedInMembersReceived -> {
                onCheckInMembersReceived(state.count)
            }

            is EventViewState.OnMyCheckInReceived -> {
                onMyCheckInReceived(state.profile)
            }

            is EventViewState.OnFetchMyCheckInFailed -> {
                onMyCheckInFailed()
            }

            is EventViewState.OnSelfCheckInReceived -> {
                onSelfCheckInReceived(state.profile)
            }

            is EventViewState.OnRegisteredToEvent -> {
                onRegisteredToEvent()
            }

            is EventViewState.OnUnregisteredFromEvent -> {
                onUnregisteredFromEvent()
            }

            is EventViewState.OnCheckedOutMembersCountReceived -> {
                onCheckedOutMembersReceived(state.count)
            }

            is EventViewState.OnEventFeedbackSent -> {
                onEventFeedbackSent()
            }

            else -> { Unit }
        }
    }

    /**
     * Picks the button look from the post's own isRegistered flag, not from a server answer; later
     * changes come through the registration view states.
     */
    private fun checkEventRegistration(post: Post) {
        if (post.event.isRegistered) {
            setRegisteredView()
        } else {
            setUnregisteredView()
        }
    }

    private fun onEventFeedbackSent() {
        showFeedbackSubmittedDialog()
    }

    /**
     * Rating and text from the sheet are passed straight to sendEventFeedback; the reply arrives
     * as OnEventFeedbackSent, which opens the confirmation sheet.
     */
    private fun showSatisfactionFeedbackDialog() {
        SatisfactionFeedbackBottomSheetFragment
            .newInstance(viewModel.post) { rating, text ->
                viewModel.sendEventFeedback(rating, text)
            }.show(childFragmentManager, "SatisfactionFeedbackBottomSheetFragment")
    }

    private fun showRatingFeedbackDialog() {
        RatingFeedbackBottomSheetFragment
            .newInstance(viewModel.post) { rating, text ->
                viewModel.sendEventFeedback(rating, text)
            }.show(childFragmentManager, "RatingFeedbackBottomSheetFragment")
    }

    /**
     * The comment-only sheet sends a null rating together with the text.
     */
    private fun showCommentFeedbackDialog() {
        CommentFeedbackBottomSheetFragment
            .newInstance(viewModel.post) { text ->
                viewModel.sendEventFeedback(null, text)
            }
            .show(childFragmentManager, "CommentFeedbackBottomSheetFragment")
    }

    private fun showFeedbackSubmittedDialog() {
        FeedbackSubmittedBottomSheetFragment()
            .show(childFragmentManager, "FeedbackSubmittedBottomSheetFragment")
    }

    private fun onUnregisteredFromEvent() {
        setUnregisteredView()
    }

    /**
     * Makes the button a primary "register" action. setOnClickListener replaces the earlier
     * listener, so switching between the two views never stacks handlers.
     */
    private fun setUnregisteredView() {
        val registerButton = binding.registerButton
        ThemeUtils.setBackgroundTintListColor(registerButton, ColorHelper.getPrimaryColor())
        registerButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        registerButton.setText(R.string.register)
        registerButton.setOnClickListener {
            viewModel.registerToEvent()
        }
    }

    /**
     * Turns the button into its registered state first and then confirms with an alert; this runs
     * only after the view model reports success.
     */
    private fun onRegisteredToEvent() {
        setRegisteredView()
        ViewUtils.makeAlertDialog(
            requireContext(),
            R.string.registration_complete,
            R.string.registration_complete_message,
            R.string.ok,
            null,
        ).show()
    }

    /**
     * Greys the button out while keeping it clickable, so tapping it offers to cancel the
     * registration.
     */
    private fun setRegisteredView() {
        val registerButton = binding.registerButton
        registerButton.backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.background_grey,
                ),
            )
        registerButton.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.light_grey),
        )
        registerButton.setText(R.string.registered)
        registerButton.setOnClickListener {
            showUnregisterConfirmationDialog()
        }
    }

    /**
     * Confirming only asks the view model to unregister; the button changes back only when
     * OnUnregisteredFromEvent arrives. Both buttons dismiss the dialog.
     */
    private fun showUnregisterConfirmationDialog() {
        ViewUtils.makeAlertDialog(
            requireContext(),
            getString(R.string.cancel_registration),
            getString(R.string.cancel_registration_message),
            R.string.yes_remove,
            { dialog, _ ->
                viewModel.unregisterFromEvent()
                dialog.dismiss()
            },
            R.string.cancel,
            { dialog, _ ->
                dialog.dismiss()
            },
            true,
        ).show()
    }

    /**
     * commitNow runs the transaction at once, so the comments fragment is in place before
     * checkAutoCheckIn and the rest of onViewCreated continue. The three lambdas let it scroll
     * this screen and keep the replies count in step.
     */
    private fun setupEventComments(post: Post) {
        val addCommentWidget = binding.addCommentWidget
        val commentsListView = binding.usersList
        // Read from the arguments and handed to the comments fragment; false when the caller did
        // not set it.
        val add_comment = requireArguments().getBoolean("add_comment", false)
        childFragmentManager.beginTransaction()
            .replace(
                R.id.fragment_container,
                addCommentsFragment(
                    post,
                    addCommentWidget,
                    commentsListView,
                    add_comment,
                    { onMoreCommentsLoaded() },
                    { onAddedComment() },
                    { onRemovedComment() },
                ),
            ).commitNow()
    }

    fun setupEvent(post: Post) {
        val event = post.event
        UIBuilder.setUpFullEventDay(
            activity,
            getProfile().dateFormat,
            event,
            binding.postEventDay,
            true,
        )
        // The title is hidden when null or empty.
        binding.title.visibility = if (!event.title.isNullOrEmpty()) View.VISIBLE else View.GONE
        // The title may contain HTML markup; orEmpty lets a null title pass as an empty string,
        // and the view is already hidden in that case.
        binding.title.text = Html.fromHtml(event.title.orEmpty(), Html.FROM_HTML_MODE_LEGACY)
        // Only the part of the body that UIBuilder.getPostBodyAfterUrl returns is shown; when that
        // is null or empty the text view is hidden.
        val text: String? = UIBuilder.getPostBodyAfterUrl(post)
        if (!text.isNullOrEmpty()) {
            binding.postText.visibility = View.VISIBLE
            binding.postText.text = UIBuilder.getMarkedSpanned(requireContext(), text)
            // LinkMovementMethod makes links in the marked-up body tappable.
            binding.postText.movementMethod = LinkMovementMethod.getInstance()
        } else {
            binding.postText.visibility = View.GONE
        }
        setupPostTopics(post)

        // Images win over video: a post with both shows only its images, and videoHandler stays
        // null.
        if (!post.images.isNullOrEmpty()) {
            setUpImage(post)
        } else if (post.video != null) {
            setUpVideo(post)
        }

        setUpAttachmentsList(
            binding.eventAttachmentsView,
            post,
            requireContext(),
            getProfile(),
        )

        val eventLocation = EntityUtils.getEventLocation(post)
        // A location that has no name counts as no location, so the map row is hidden even when
        // coordinates exist.
        val locationName =
            if (eventLocation != null && !TextUtils.isEmpty(eventLocation.name)) {
                eventLocation.name
            } else {
                null
            }
        val mapLabel = binding.mapLabel
        if (!TextUtils.isEmpty(locationName)) {
            mapLabel.icon.setImageResource(R.drawable.ic_locationpin_solid)
            mapLabel.text.text = locationName
            mapLabel.root.visibility = View.VISIBLE
            mapLabel.root.setOnClickListener {
                trackEventDetailOpened(post, "LOCATION")
                // Coordinates are read as [longitude, latitude]: index 1 becomes the latitude and
                // index 0 the longitude. For [-73.98, 40.75] the map opens at latitude 40.75,
                // longitude -73.98. The cast to Number accepts integer and decimal entries alike.
                navigateToLocationMapFragment(
                    (eventLocation?.geo?.coordinates?.get(1) as Number).toDouble(),
                    (eventLocation.geo.coordinates[0] as Number).toDouble(),
                    locationName,
                )
            }
        } else {
            mapLabel.root.visibility = View.GONE
        }

        val videoConferenceLink = binding.videoConferenceLink
        // TextUtils.isEmpty is true for null as well as "", so an event without a video link hides
        // the row.
        if (!TextUtils.isEmpty(event.videoConferenceUrl)) {
            videoConferenceLink.icon.setImageResource(R.drawable.ic_videoconference_solid)
            videoConferenceLink.text.text = event.videoConferenceUrl
            videoConferenceLink.root.visibility = View.VISIBLE
            videoConferenceLink.root.setOnClickListener {
                trackEventDetailOpened(post, "VIDEO_CONFERENCE")
                requireContext().startActivity(IntentUtils.getUrlIntent(event.videoConferenceUrl))
            }
        } else {
            videoConferenceLink.root.visibility = View.GONE
        }

        val ticketingLink = binding.ticketingLink
        // The ticketing row follows the same pattern; tapping it opens the URL through
        // IntentUtils.getUrlIntent.
        if (!TextUtils.isEmpty(event.ticketingUrl)) {
            ticketingLink.icon.setImageResource(R.drawable.ic_ticket_solid)
            ticketingLink.text.text = event.ticketingUrl
            ticketingLink.root.visibility = View.VISIBLE
            ticketingLink.root.setOnClickListener {
                trackEventDetailOpened(post, "TICKETING_LINK")
                requireContext().startActivity(IntentUtils.getUrlIntent(event.ticketingUrl))
            }
        } else {
            ticketingLink.root.visibility = View.GONE
        }

        val recurrence = binding.recurrence
        // A non-empty recurrences value marks a recurring event; startDate is then asserted
        // non-null and used as the start of the recurrence text.
        if (!TextUtils.isEmpty(post.event.recurrences)) {
            recurrence.root.visibility = View.VISIBLE
            recurrence.icon.setImageResource(R.drawable.ic_time_repeat_solid)
            recurrence.text.setText(R.string.recurring_event)
            recurrence.description.visibility = View.VISIBLE
            val startDate: Calendar =
                Calendar.getInstance().apply {
                    time = post.event.startDate!!
                }
            UIBuilder.setUpRecurringText(
                post.event.recurrences,
                recurrence.description,
                activity,
                startDate,
            )
            recurrence.root.setOnClickListener {
                // An event with no recurrence parent uses its own pk, so the list opened is always
                // keyed by the series' parent or by this event.
                val recurrenceParentPk = post.event.recurrenceParentPk ?: post.event.pk
                navigateToRaftPostsFragment(recurrenceParentPk, post.event.title, true)
            }
        } else {
            recurrence.root.visibility = View.GONE
        }

        val exportCalendar = binding.exportCalendar
        exportCalendar.icon.setImageResource(R.drawable.ic_export_to_calendar)
        exportCalendar.text.setText(R.string.export_to_calendar)
        // Export is not handled here; the event is posted on the bus for whatever listener handles
        // calendar export.
        exportCalendar.root.setOnClickListener {
            bus.post(ExportEventToCalendarEvent(post))
        }

        val hostedBy = binding.hostedBy
        // The host text is marked up through getMarkedSpanned with the bus and made clickable,
        // then wrapped in the hosted_by_user string.
        if (!post.event.hostedBy.isNullOrEmpty()) {
            hostedBy.icon.setImageResource(R.drawable.ic_user_default_solid)
            hostedBy.text.movementMethod = LinkMovementMethod.getInstance()
            hostedBy.text.setTextAppearance(R.style.TextRegular)
            hostedBy.text.text =
                requireContext().getString(
                    R.string.hosted_by_user,
                    UIBuilder.getMarkedSpanned(requireContext(), bus, post.event.hostedBy),
                )
            hostedBy.root.visibility = View.VISIBLE
        } else {
            hostedBy.root.visibility = View.GONE
        }

        // The admin attendance panel appears only when admin check-in is on and the viewer is the
        // author, an alias or an event assistant.
        if (event.isAdminCheckinAllowed &&
            (post.isPostAuthorOrAlias(getProfile()) || post.event.isEventAssistant(getProfile().pk))
        ) {
            setAdminAttendanceView(post)
        }

        // Built last, after all rows above are set, using the child fragment manager for any
        // sheets the bar opens.
        setupEventActionBar(binding.actionBar, post, getProfile(), childFragmentManager)
    }

    /**
     * Fills the topic chips through the overload that takes the view and topics, then makes every
     * chip, label and the "more" count run one shared handler for the whole post, not one per
     * topic.
     */
    private fun setupPostTopics(post: Post) {
        val topicsView = binding.topicsView
        setupPostTopics(topicsView, post.topics)
        val openTopicsClickListener = { onPostTopicClicked(post) }
        topicsView.topic1.setOnClickListener {
            openTopicsClickListener.invoke()
        }
        topicsView.topic1Label.setOnClickListener {
            openTopicsClickListener.invoke()
        }
        topicsView.topic2.setOnClickListener {
            openTopicsClickListener.invoke()
        }
        topicsView.topic2Label.setOnClickListener {
            openTopicsClickListener.invoke()
        }
        topicsView.topic3.setOnClickListener {
            openTopicsClickListener.invoke()
        }
        topicsView.topic3Label.setOnClickListener {
            openTopicsClickListener.invoke()
        }
        topicsView.otherTopicsCount.setOnClickListener {
            openTopicsClickListener.invoke()
        }
    }

    private fun onPostTopicClicked(post: Post) {
        bus.post(TopicsClickedEvent(post))
    }

    /**
     * One image goes into the single image view over a blurred placeholder; two or more go into a
     * pager with a page indicator. The caller only calls this with a non-empty list, so size is at
     * least 1.
     */
    private fun setUpImage(post: Post) {
        binding.imagesContainer.visibility = View.VISIBLE
        val imagesCount: Int = post.images.size
        if (imagesCount == 1) {
            binding.imagePlaceholder.visibility = View.VISIBLE
            binding.image.visibility = View.VISIBLE
            binding.imagesPagesContainer.visibility = View.GONE
            binding.imagesIndicatorView.visibility = View.GONE
            loadBlurredImage(binding.imagePlaceholder, post.images.first())
            // Posts without an event pass the whole image list to setUpImage; event posts use
            // setUpEventImage with only the first image.
            if (post.event == null) {
                UIBuilder.setUpImage(
                    bus,
                    activity,
                    binding.image,
                    binding.imagePlaceholder,
                    post.images,
                    true,
                )
            } else {
                UIBuilder.setUpEventImage(bus, activity, binding.image, post.images.first())
            }
        } else {
            binding.imagePlaceholder.visibility = View.GONE
            binding.image.visibility = View.GONE
            binding.imagesPagesContainer.visibility = View.VISIBLE
            binding.imagesIndicatorView.visibility = View.VISIBLE
            binding.imagesPager.adapter = PostImagesAdapter(post.images)
            binding.imagesIndicatorView.attachToViewPager2(binding.imagesPager)
            setMultiplePagePager(requireContext(), binding.imagesPager)
        }
    }

    /**
     * The player is resized to the video's height and width before playback starts, and playback
     * begins right away without a tap.
     */
    private fun setUpVideo(post: Post) {
        binding.videoContainer.visibility = View.VISIBLE
        UIBuilder.resizeVideoView(
            activity,
            post.video.height,
            post.video.width,
            binding.player,
        )
        videoHandler = ExoVideoHandler(requireContext(), binding.player)
        // The mute control stays hidden until the handler reports the video prepared.
        videoHandler?.setListener(object : ExoVideoHandler.OnPreparedListener {
            override fun onPrepared() {
                binding.videoMuteContainer.visibility = View.VISIBLE
            }
        })
        playVideo(videoHandler, post.video.url)
        binding.player.requestFocus()
        videoHandler?.play()
        binding.videoMuteContainer.setOnClickListener {
            // A visible mute button means sound is on, so tapping mutes and swaps to the unmute
            // button; the other branch reverses both.
            if (binding.muteButton.visibility == View.VISIBLE) {
                binding.unmuteButton.visibility = View.VISIBLE
                binding.muteButton.visibility = View.GONE
                videoHandler?.mute()
            } else {
                binding.unmuteButton.visibility = View.GONE
                binding.muteButton.visibility = View.VISIBLE
                videoHandler?.unmute()
            }
        }
        // A tap on the player does not open anything here; it posts OnVideoClicked with the video
        // on the bus.
        binding.playerContainer.setOnClickListener {
            bus.post(OnVideoClicked(post.video))
        }

        // Hidden when the video has no download URL, but the download listener is attached in
        // either case.
        binding.downloadVideoButton.visibility =
            if (!post.video.downloadUrl.isNullOrEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        ImageUtils.setVideoDownloadListener(requireContext(), binding.downloadVideoButton, post)
    }

    /**
     * While check-in is upcoming or open, the admin sees the check-in panel and a checked-in
     * count; otherwise, the check-out panel and a checked-out count. Both panels share the single
     * QR row and differ only in the mode passed to the admin QR sheet.
     */
    private fun setAdminAttendanceView(post: Post) {
        val event = post.event

        if (event.isPreCheckInWindow || event.isCheckInWindowOpen) {
            binding.adminCheckIn.root.visibility = View.VISIBLE
            binding.adminCheckIn.viewAttendeesButton.setOnClickListener {
                navigateToAttendanceFragment(post, showAttended = false)
            }
            // The count arrives later as OnCheckedInMembersReceived and is shown by
            // onCheckInMembersReceived.
            viewModel.fetchEventCheckedInUsers(post.event.pk)
            if (event.isQrScanCheckinAllowed) {
                val checkInQrCode = binding.checkInQrCode
                checkInQrCode.icon.setImageResource(R.drawable.ic_user_check_solid)
                checkInQrCode.text.setText(getString(R.string.event_qr_code))
                checkInQrCode.root.visibility = View.VISIBLE
                checkInQrCode.root.setOnClickListener {
                    val mode = Event.CheckInMode.CheckIn.toString()
                    showAdminQrCheckInDialog(mode)
                }
            }
        } else {
            viewModel.fetchEventCheckedOutUsersCount(post.event.pk)
            binding.adminCheckOut.root.visibility = View.VISIBLE
            binding.adminCheckOut.viewAttendeesButton.setOnClickListener {
                navigateToAttendanceFragment(post, showAttended = false)
            }
            if (event.isQrScanCheckoutAllowed) {
                val checkInQrCode = binding.checkInQrCode
                checkInQrCode.icon.setImageResource(R.drawable.ic_user_check_solid)
                checkInQrCode.text.setText(getString(R.string.event_qr_code))
                checkInQrCode.root.visibility = View.VISIBLE
                checkInQrCode.root.setOnClickListener {
                    val mode = Event.CheckInMode.CheckOut.toString()
                    showAdminQrCheckInDialog(mode)
                }
            }
        }
    }

    /**
     * Only the exact string "check_in" uses the check-in launcher; any other mode goes to the
     * check-out launcher. is_admin is false because this path is for attendees scanning.
     */
    private fun navigateToCheckInScan(mode: String) {
        val intent = Intent(requireContext(), QRScanActivity::class.java)
        intent.putExtra("post", viewModel.post)
        intent.putExtra("is_admin", false)
        intent.putExtra("mode", mode)
        if (mode == "check_in") {
            checkInScanResult.launch(intent)
        } else {
            checkOutScanResult.launch(intent)
        }
    }

    /**
     * Shown on the parent fragment manager, not the child one, so it is not tied to this
     * fragment's child stack.
     */
    private fun showAdminQrCheckInDialog(mode: String) {
        AdminQRCheckInBottomSheetFragment.newInstance(viewModel.post, mode)
            .show(parentFragmentManager, "AdminQRCheckInBottomSheetFragment")
    }

    private fun onCheckedOutMembersReceived(count: Int) {
        // Zero gets its own "no one yet" text; for example, 4 fills checked_out_count with 4.
        binding.adminCheckOut.checkOutCount.text = if (count == 0) {
            getString(R.string.no_one_has_checked_out_yet)
        } else {
            getString(R.string.checked_out_count, count)
        }
    }

    /**
     * The check-in socket is opened before the sheet appears and closed through the sheet's second
     * callback. The other callbacks record a check-in by the chosen method, check the user's
     * location or start a QR scan.
     */
    private fun showAttendeeCheckInDialog(post: Post) {
        viewModel.initCheckInSocket()
        attendeeBottomSheet = AttendeeCheckInBottomSheetFragment.newInstance(
            post,
            viewModel.getPassToken(),
            { method -> viewModel.checkInMember(method) },
            { viewModel.closeCheckInSocket() },
            { lat, lng -> onLocationCheckIn(lat, lng) },
            { navigateToCheckInScan("check_in") },
        )
        attendeeBottomSheet?.show(
            requireActivity().supportFragmentManager,
            attendeeBottomSheet?.tag,
        )
    }

    /**
     * distanceBetween writes the distance in metres into location[0]. A result of 320 checks the
     * member in by Location; 612 exceeds the 500 limit and shows the failure sheet.
     */
    private fun onLocationCheckIn(lat: Double, lng: Double) {
        val location = FloatArray(1)
        android.location.Location.distanceBetween(
            lat,
            lng,
            viewModel.post.event.getLocation().latitude,
            viewModel.post.event.getLocation().longitude,
            location,
        )
        if (location[0] <= 500) {
            viewModel.checkInMember(CheckInMethod.Location)
        } else {
            LocationCheckInFailedBottomSheetFragment(viewModel.post.event).apply {
                show(this@EventIsolatedViewFragment.requireActivity().supportFragmentManager, tag)
            }
        }
    }

    /**
     * Nulling the field after dismissing keeps a later call from dismissing the same sheet twice.
     */
    private fun closeAttendeeBottomSheet() {
        attendeeBottomSheet?.dismiss()
        attendeeBottomSheet = null
    }

    private fun onCheckInMembersReceived(count: Int) {
        // The check-in panel reuses a view named checkOutCount to show the checked-in total, with
        // the same zero rule as the check-out count.
        binding.adminCheckIn.checkOutCount.text = if (count == 0) {
            getString(R.string.no_one_has_checked_in_yet)
        } else {
            getString(R.string.checked_in_count, count)
        }
        viewModel.setIdle()
    }

    /**
     * The viewer is already checked in. If no check-out method is set yet, check-out may be
     * offered; if one is set, only an Automatic check-out shows a sheet.
     */
    private fun onMyCheckInReceived(profile: Profile) {
        ThemeUtils.setImageTintColor(binding.checkedInIcon, ColorHelper.getPrimaryColor())
        binding.eventCheckedInView.visibility = View.VISIBLE
        binding.checkedInLabel.text = ViewUtils.getEventCheckedInMethodLabel(activity, profile)
        setUpCheckInVisibility(true)
        ThemeUtils.setBackgroundTintListColor(binding.checkInButton, ColorHelper.getPrimaryColor())
        ThemeUtils.setBackgroundTintListColor(binding.registerButton, ColorHelper.getPrimaryColor())
        if (profile.checkOutMethod == null) {
            validateEventCheckOut()
        } else {
            validateAutomaticCheckOut(profile)
        }
        viewModel.setIdle()
    }

    private fun validateAutomaticCheckOut(profile: Profile) {
        if (profile.checkOutMethod == Event.CheckInMethod.Automatic) {
            val bottomSheet = AutomaticCheckOutBottomSheetFragment.newInstance(
                viewModel.post,
                profile,
            )
            bottomSheet.show(parentFragmentManager, "AutomaticCheckOutBottomSheetFragment")
        }
    }

    /**
     * Does nothing unless check-out is allowed and its window is open. When both QR and manual
     * check-out are allowed, QR wins.
     */
    private fun validateEventCheckOut() {
        val event = viewModel.post.event
        if (event.isCheckoutAllowed && event.isCheckOutWindowOpen) {
            if (event.isQrScanCheckoutAllowed) {
                val bottomSheet = QRCheckOutBottomSheetFragment.newInstance(
                    viewModel.post,
                    viewModel.getPassToken(),
                    { navigateToCheckInScan("check_out") },
                )
                bottomSheet.show(parentFragmentManager, "QRCheckOutBottomSheetFragment")
            } else if (event.isManualCheckoutAllowed) {
                val bottomSheet = ManualCheckOutBottomSheetFragment.newInstance(
                    viewModel.post,
                    viewModel.getPassToken(),
                    { viewModel.checkOutMember(CheckInMethod.Manual) },
                )
                bottomSheet.show(parentFragmentManager, "ManualCheckOutBottomSheetFragment")
            }
        }
    }

    /**
     * The viewer is not checked in. While the window is open, the check-in button sends authors to
     * the attendance list with attended members shown and everyone else to the attendee check-in
     * sheet. Otherwise registration is shown only when registrationAllowed is true (null counts as
     * false) and check-in has not closed yet.
     */
    private fun onMyCheckInFailed() {
        val checkInWindowOpen = viewModel.post.event.isCheckInWindowOpen
        if (checkInWindowOpen) {
            setUpCheckInVisibility(false)
            binding.checkInButton.setOnClickListener {
                if (viewModel.post.isPostAuthorOrAlias(viewModel.profile)) {
                    navigateToAttendanceFragment(
                        viewModel.post,
                        showAttended = true,
                    )
                } else {
                    showAttendeeCheckInDialog(viewModel.post)
                }
            }
        } else {
            val registrationAllowed = viewModel.post.event.registrationAllowed
            if (registrationAllowed == true && !viewModel.post.event.isCheckInWindowClosed) {
                binding.registerContainer.visibility = View.VISIBLE
                checkEventRegistration(viewModel.post)
            }
        }
        viewModel.setIdle()
    }

    /**
     * Result of a check-in or check-out made here. The attendee sheet is closed first; a set
     * checkOutMethod means a check-out just finished, so the completion sheet is shown. Otherwise
     * the checked-in sheet's callback can go straight on to offering check-out.
     */
    private fun onSelfCheckInReceived(profile: Profile) {
        closeAttendeeBottomSheet()
        if (profile.checkOutMethod != null) {
            val bottomSheet = CheckOutCompletedBottomSheetFragment.newInstance(
                viewModel.post,
                profile,
            )
            bottomSheet.show(parentFragmentManager, "CheckOutCompletedBottomSheetFragment")
        } else {
            SelfCheckedInBottomSheetFragment
                .newInstance(viewModel.post, profile) {
                    validateEventCheckOut()
                }.apply {
                    show(this@EventIsolatedViewFragment.requireActivity().supportFragmentManager, tag)
                }
        }
        viewModel.setIdle()
    }

    /**
     * The checked-in banner and the check-in controls are kept mutually exclusive.
     */
    private fun setUpCheckInVisibility(isCheckedIn: Boolean) {
        binding.eventCheckedInView.visibility = if (isCheckedIn) View.VISIBLE else View.GONE
        binding.checkInContainer.visibility = if (isCheckedIn) View.GONE else View.VISIBLE
    }

    private fun onMoreCommentsLoaded() {
        // Called by the comments fragment after it loads more comments, so the new ones come into
        // view.
        binding.postScrollView.fullScroll(View.FOCUS_DOWN)
    }

    private fun onAddedComment() {
        val post = viewModel.post
        // The shared post object is changed in place, so the view model and the action bar show
        // the same replies count.
        post.repliesCount++
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    private fun onRemovedComment() {
        val post = viewModel.post
        post.repliesCount--
        setRepliesCount(binding.actionBar, viewModel.post)
    }

    /**
     * Pauses playback with the fragment; onResume resumes it. Both do nothing when there is no
     * video.
     */
    override fun onPause() {
        super.onPause()
        videoHandler?.pause()
    }

    override fun onResume() {
        super.onResume()
        videoHandler?.play()
    }

    /**
     * Coordinates and name go to LocationMapActivity as intent extras, started from the fragment's
     * context.
     */
    private fun navigateToLocationMapFragment(latitude: Double, longitude: Double, name: String?) {
        val intent = Intent(requireContext(), LocationMapActivity::class.java)
        intent.putExtra("longitude", longitude)
        intent.putExtra("latitude", latitude)
        intent.putExtra("location_name", name)
        requireContext().startActivity(intent)
    }

    /**
     * Opens the post list filtered to one recurrence series; from_navigation tells the target it
     * was reached by in-app navigation.
     */
    private fun navigateToRaftPostsFragment(pk: Int, title: String?, fromNav: Boolean) {
        val mBundle = Bundle()
        mBundle.putInt("recurrence_parent_pk", pk)
        mBundle.putString("event_title", title)
        mBundle.putBoolean("from_navigation", fromNav)
        findNavController().navigate(
            R.id.action_isolatedViewFragment_to_raftPostsFragment,
            mBundle,
        )
    }

    /**
     * show_attended picks which attendee list the attendance screen opens on; check-in flows pass
     * true and the admin panels pass false.
     */
    fun navigateToAttendanceFragment(post: Post, showAttended: Boolean) {
        val mBundle = Bundle()
        mBundle.putSerializable("post", post)
        mBundle.putSerializable("show_attended", showAttended)
        findNavController().navigate(
            R.id.action_isolatedViewFragment_to_attendanceFragment,
            mBundle,
        )
    }
}
