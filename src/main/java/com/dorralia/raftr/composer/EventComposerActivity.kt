/*
 * Lets a member create or edit an event post: title, description, start and end, all-day,
 * recurrence, check-in and check-out rules, location, video, hosted-by and ticketing links,
 * topics, cross-posts and attachments. Almost every choice is written into the viewModel as soon
 * as it is made, and the views are then redrawn from it, so the viewModel is the state that all
 * the handlers share. onCreate runs in a fixed order: check-in defaults first, because setupUi
 * renders labels from them; then edit-post restoring, which can overwrite those defaults; then
 * chat-room routing last. Submitting goes through onPostButtonClicked, which may show recurrence
 * dialogs before postEvent calls createEvent or updateEvent. Mentions flow from the tokenizer to
 * onQueryReceived, then searchUsers, then onSearchUsersSuccess, and finally a bus TagUserEvent
 * handled by onTagUser.
 */
package com.dorralia.raftr.composer

import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.format.DateFormat
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.PlaceLikelihood
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsResultListener
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.TagProfilesAdapter
import com.dorralia.raftr.api.entities.CommunityLocation
import com.dorralia.raftr.api.entities.Event
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.composer.events.CheckInStartBottomSheetFragment
import com.dorralia.raftr.composer.events.CheckInTypeBottomSheetFragment
import com.dorralia.raftr.composer.events.CheckOutTypeBottomSheetFragment
import com.dorralia.raftr.composer.events.RepeatOptionsBottomSheetFragment
import com.dorralia.raftr.databinding.ActivityEventComposerBinding
import com.dorralia.raftr.events.editfield.TagUserEvent
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.isolatedview.setupPostTopics
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.UIBuilder
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.EndlessRecyclerViewScrollListener
import com.dorralia.raftr.views.LocationBottomSheetFragment
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Acts as the query receiver and suggestions visibility manager for both mention-aware fields, the
 * description and hosted-by. Each callback routes to one of two user lists according to
 * searchForDescription. viewModel, bus, profile and attachmentsAdapter are used here but not
 * declared in this class.
 */
class EventComposerActivity: ComposerActivity(),
    QueryTokenReceiver, SuggestionsVisibilityManager, SuggestionsResultListener {

    /**
     * Assigned in onCreate before any view work. Every handler that touches views assumes onCreate
     * has already run.
     */
    private lateinit var binding :ActivityEventComposerBinding
    /**
     * A null value means the next search result builds a fresh adapter. A non-null value means the
     * result is another page and gets appended. onQueryReceived nulls it for every new '@' query.
     */
    private var usersAdapter: TagProfilesAdapter? = null
    /**
     * Created in setUserTagging and attached to both user lists. resetState is called on it for
     * every new query, so paging starts again from the first page.
     */
    private var usersScrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Each watcher is bound to exactly one field in setupUi. That field's callback updates the
     * counter, icons or the searchForDescription flag.
     */
    private val titleTextWatcher = AfterTextWatcher()
    private val descriptionTextWatcher = AfterTextWatcher()
    private val hostedByTextWatcher = AfterTextWatcher()
    private val ticketingTextWatcher = AfterTextWatcher()
    /**
     * With Locale.US, a start of 5 March at 15:30 shows as "March 5" through dateFormatter and
     * "3:30PM" through timeFormatter, whatever the device language is.
     */
    private val dateFormatter = SimpleDateFormat("MMMM d", Locale.US)
    private val timeFormatter = SimpleDateFormat("h:mma", Locale.US)
    /**
     * One sheet instance is kept for the activity's lifetime, and its callbacks are set in init.
     * onSuggestedLocationsReceived shows it only when it is not already added, then feeds it new
     * lists.
     */
    private val locationsBottomSheetFragment = LocationBottomSheetFragment(listOf(), null)
    /**
     * The config is shared by both fields, but each field gets its own WordTokenizer built from
     * it. onQueryReceived acts only on tokens whose explicit character is '@'.
     */
    private val tokenizerConfig = WordTokenizerConfig.Builder()
        .setThreshold(3).build()
    /**
     * Records which field was edited last: true for the description, false for hosted-by.
     * displaySuggestions, onSearchUsersSuccess, onTagUser and addUserTag all read it to choose the
     * list or field they act on.
     */
    private var searchForDescription = true

    /**
     * Runs during construction, before onCreate, and only stores lambdas; viewModel is not touched
     * until the sheet invokes them. A typed term goes to findPlaces and comes back in
     * onPredictionsReceived. A current-location tap goes through onGetCurrentPlace and comes back
     * in onNearbyLocationsReceived. The suggested-locations action goes through
     * onEventLocationClicked and comes back in onSuggestedLocationsReceived.
     */
    init {
        locationsBottomSheetFragment.searchPlacesCallback = { term ->
            viewModel.findPlaces(this, term)
        }
        locationsBottomSheetFragment.currentLocationSelectedCallback = { onGetCurrentPlace() }
        locationsBottomSheetFragment.callbackViewSuggestedLocations = {
            onEventLocationClicked()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEventComposerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must come before setupUi, which reads these viewModel values to draw the four check-in
        // and check-out labels.
        initCheckInDefaultValues()
        setupUi()
        // repeatOnLifecycle starts the collection whenever the activity reaches STARTED and
        // cancels it when the activity drops below that state, so collection runs only while the
        // screen is visible.
        lifecycleScope.launch {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.onCreateCollection(this@EventComposerActivity)
            }
        }
        observeLoadingState()
        // checkEditPost runs after the raft check, so an edited post's raft or room replaces any
        // preselected raft.
        checkSelectedRaft()
        checkEditPost()

        // Runs last: setEventChatRoom clears the raft, so a "room" extra always wins over a raft
        // chosen earlier in onCreate.
        checkChatEvent()
    }

    /**
     * Clears focus on the five text fields: title, description, hosted-by, ticketing link and
     * conference link.
     */
    override fun clearEditTextFocus() {
        binding.composerTitle.postTitle.clearFocus()
        binding.composerText.clearFocus()
        binding.composerHostedBy.hostedBy.clearFocus()
        binding.composerTicketingLink.ticketingLink.clearFocus()
        binding.composerConferenceLink.conferenceLink.clearFocus()
    }

    private fun checkChatEvent() {
        // The extra must hold a serializable Room; the cast throws for any other type.
        // validatePost runs afterwards because, at the moment updateRaft(null) validated, the room
        // was not yet in the viewModel.
        if (intent.hasExtra("room")) {
            setEventChatRoom(intent.getSerializableExtra("room") as Room)
            validatePost()
        }
    }

    /**
     * An event belongs to either a raft or a chat room. The raft is cleared first, and updateRaft
     * validates at that point while the room is still unset. Callers that need a correct button
     * state therefore validate again after this.
     */
    private fun setEventChatRoom(room: Room) {
        updateRaft(null)
        viewModel.setRoom(room)
        binding.composerRaftSelector.setRoom(room)
    }

    /**
     * Check-in opens 30 min before the start and closes 10 min after the end. Check-out opens 10
     * min after check-in closes and stays open 30 min, matching the differences read back in
     * setCheckInStart through setCheckOutEnd. Units are stored as localized label strings.
     * setSelfCheckIn calls this again to restore these values.
     */
    private fun initCheckInDefaultValues() {
        viewModel.setSelfCheckInStartTime(30)
        viewModel.setSelfCheckInEndTime(10)
        viewModel.setSelfCheckInStartUnit(getString(R.string.min))
        viewModel.setSelfCheckInEndUnit(getString(R.string.min))
        viewModel.setCheckOutStartTime(10)
        viewModel.setCheckOutEndTime(30)
        viewModel.setCheckOutStartUnit(getString(R.string.min))
        viewModel.setCheckOutEndUnit(getString(R.string.min))
    }

    override fun checkEditPost() {
        // The base handles loading the post. Here only the header text changes for an edit, and
        // new events get default times.
        super.checkEditPost()
        if (intent.hasExtra("edit_post")) {
            binding.composerHeader.title.setText(R.string.edit_event)
            binding.composerHeader.postButton.setText(R.string.save)
        } else {
            // Both defaults depend on the current clock, so a new event starts on the next whole
            // hour and lasts one hour.
            setDefaultStartDate()
            setDefaultEndDate()
        }
    }

    /**
     * Example: at 14:37:12 the minutes, seconds and milliseconds are zeroed, giving 14:00:00.000,
     * and one hour is added, giving 15:00. At 23:37 the result rolls over to 00:00 the next day.
     */
    private fun setDefaultStartDate() {
        val startCalendar = Calendar.getInstance()
        startCalendar.set(Calendar.MINUTE, 0)
        startCalendar.set(Calendar.SECOND, 0)
        startCalendar.set(Calendar.MILLISECOND, 0)
        startCalendar.add(Calendar.HOUR_OF_DAY, 1)
        viewModel.setStartDate(startCalendar)
        updateStartDateAndTime()
    }

    /**
     * Same rounding as the start, plus two hours. At 14:37 this gives 16:00, one hour after the
     * default start.
     */
    private fun setDefaultEndDate() {
        val endCalendar = Calendar.getInstance()
        endCalendar.set(Calendar.MINUTE, 0)
        endCalendar.set(Calendar.SECOND, 0)
        endCalendar.set(Calendar.MILLISECOND, 0)
        endCalendar.add(Calendar.HOUR_OF_DAY, 2)
        viewModel.setEndDate(endCalendar)
        updateEndDateAndTime()
    }

    /**
     * A raft takes priority over a chat room. Switch listeners are detached while a switch is set
     * in code. Otherwise setEventRecurrence would overwrite the saved rule with a daily one, and
     * setCheckIn would reset every check-in choice through setSelfCheckIn.
     */
    override fun setPostContentForEdit(post: Post) {
        if (post.raft != null) {
            updateRaft(post.raft)
        } else if (post.chatroom != null) {
            post.chatroom?.let { setEventChatRoom(it) }
        }
        onTopicsSelected(post.topics)
        onCrossPostRaftSelected(post.crosspostedRafts)
        updateImagePreview()

        updateTopicIcon(binding.composerActionBar, post.topics)
        updateMediaIcon(binding.composerActionBar, viewModel.getAttachedMedia(), post)
        updateGifIcon(binding.composerActionBar, viewModel.getAttachedMedia(), post)
        updateAttachmentIcon(binding.composerActionBar,
            viewModel.getAttachments(), viewModel.getAttachmentsToUpload())
        updateCrossPostIcon(binding.composerActionBar, post.crosspostedRafts)

        post.event?.let { event ->
            val title: Spanned = Html.fromHtml(event.title.orEmpty(), Html.FROM_HTML_MODE_LEGACY)
            binding.composerTitle.postTitle.setText(title)
            // The body text comes from UIBuilder.getPostBodyAfterUrl and is turned into a Spanned
            // by UIBuilder.getMarkedSpanned, using the bus, before it fills the description field.
            binding.composerText.setText(
                UIBuilder.getMarkedSpanned(
                    binding.root.context,
                    bus,
                    UIBuilder.getPostBodyAfterUrl(post)
                )
            )

            // Each Date is wrapped in a new Calendar, so later picker edits change these Calendars
            // and leave the Date objects on the event untouched. Both dates are stored before
            // either label is redrawn.
            val startDate = Calendar.getInstance()
            startDate.time = event.startDate
            viewModel.setStartDate(startDate)
            val endDate = Calendar.getInstance()
            endDate.time = event.endDate
            viewModel.setEndDate(endDate)
            updateStartDateAndTime()
            updateEndDateAndTime()

            // The listener is detached so that setting isChecked does not call setAllDay. The
            // all-day flag is then stored directly, and the time rows stay as setupUi left them.
            binding.allDaySwitch.setOnCheckedChangeListener(null)
            binding.allDaySwitch.isChecked = event.isAllDay
            viewModel.setAllDay(event.isAllDay)
            setAllDaySwitchListener()

            // A non-null rule is kept exactly as saved. The switch is turned on silently and the
            // readable text is built by UIBuilder from the rule and the start date.
            if (event.recurrences != null) {
                viewModel.setRecurrences(event.recurrences)
                binding.repeatSwitch.setOnCheckedChangeListener(null)
                binding.repeatSwitch.isChecked = true
                setRecurrenceSwitchListener()
                binding.composerRecurrence.visibility = View.VISIBLE
                UIBuilder.setUpRecurringText(
                    event.recurrences,
                    binding.composerRecurrence,
                    this,
                    viewModel.getStartDate()
                )
            }

            // Check-out state is restored only inside this branch. setCheckIn(true) resets
            // everything to the defaults, so it must run before the calls that read the event's
            // type and time windows. Otherwise those values would be overwritten.
            if (event.isCheckinAllowed) {
                binding.composerCheckIn.checkInSwitch.setOnCheckedChangeListener(null)
                binding.composerCheckIn.checkOutSwitch.setOnCheckedChangeListener(null)
                binding.composerCheckIn.checkInOutOptions.visibility = View.VISIBLE

                setCheckIn(event.isCheckinAllowed)
                setCheckOut(event.isCheckoutAllowed)

                binding.composerCheckIn.checkInSwitch.isChecked = event.isCheckinAllowed
                // Converts the event's four check-in flags into a picker option. updateSelfCheckIn
                // then writes the same flags back and redraws the type row.
                updateSelfCheckIn(getCheckInTypeOption(event))
                // setCheckInStart writes the amount and unit into the viewModel.
                // updateSelfCheckInStart reads them back only to render the label.
                setCheckInStart(event)
                updateSelfCheckInStart(
                    viewModel.getSelfCheckInStartTime(),
                    viewModel.getSelfCheckInStartUnit()
                )
                setCheckInEnd(event)
                updateSelfCheckInEnd(
                    viewModel.getSelfCheckInEndTime(),
                    viewModel.getSelfCheckInEndUnit()
                )
                binding.composerCheckIn.checkOutSwitch.isChecked = event.isCheckoutAllowed
                // getCheckOutTypeOption maps the event's check-out flags to an option.
                // updateSelfCheckOut stores them and shows or hides the check-out window rows.
                updateSelfCheckOut(getCheckOutTypeOption(event))
                setCheckOutStart(event)
                updateCheckOutStart(
                    viewModel.getCheckOutStartTime(),
                    viewModel.getCheckOutStartUnit()
                )
                setCheckOutEnd(event)
                updateCheckOutEnd(
                    viewModel.getCheckOutEndTime(),
                    viewModel.getCheckOutEndUnit()
                )

                // Reattached only after all programmatic isChecked changes, so later user taps
                // behave normally.
                setCheckInSwitchesListeners()
            }

            if (event.location != null) {
                // Stores the event's location in the viewModel; the field shows only the
                // location's name.
                viewModel.setEventLocation(event.location)
                updateLocation(event.location!!)
            }

            if (!event.videoConferenceUrl.isNullOrEmpty()) {
                binding.composerConferenceLink.conferenceLink.setText(event.videoConferenceUrl)
            }

            if (!event.hostedBy.isNullOrEmpty()) {
                // Passes the stored hosted-by markup, the field and the viewModel's tag map to
                // ViewUtils.replaceMarkupForMentions. This is the same map that addUserTag fills
                // and that replaceTags reads in postEvent.
                ViewUtils.replaceMarkupForMentions(
                    event.hostedBy!!,
                    binding.composerHostedBy.hostedBy,
                    viewModel.getTags()
                )
            }

            if (!event.ticketingUrl.isNullOrEmpty()) {
                binding.composerTicketingLink.ticketingLink.setText(event.ticketingUrl)
            }

            if (!post.attachments.isNullOrEmpty()) {
                // Each existing attachment is added to the shared adapter together with its path.
                post.attachments?.forEach { attachment ->
                    attachment.let { attachmentsAdapter.addAttachment(it, it.path) }
                }
            }
        }
    }

    // Maps the event's allowed check-in methods to the option index used by the type picker
    private fun getCheckInTypeOption(event: Event): Int {
        // Option 1 is the fallback for any combination not matched below. Admin, QR and location
        // without manual gives 2. Admin and QR only gives 3. Admin only gives 4. Example: an event
        // with admin and manual both allowed matches no branch and returns 1. This is the inverse
        // of the tables in updateSelfCheckIn.
        var result = 1
        if (event.isAdminCheckinAllowed && event.isQrScanCheckinAllowed &&
            event.isLocationCheckinAllowed && !event.isManualCheckinAllowed) {
            result = 2
        } else if (event.isAdminCheckinAllowed && event.isQrScanCheckinAllowed &&
            !event.isLocationCheckinAllowed && !event.isManualCheckinAllowed) {
            result = 3
        } else if (event.isAdminCheckinAllowed && !event.isQrScanCheckinAllowed &&
            !event.isLocationCheckinAllowed && !event.isManualCheckinAllowed) {
            result = 4
        }
        return result
    }

    /**
     * Admin only gives 4, admin and QR gives 3, and admin and manual gives 2. Every other
     * combination, including the admin and automatic pair written by option 1 in
     * updateSelfCheckOut, returns 1. The order of checks does not matter because the three
     * patterns cannot overlap.
     */
    private fun getCheckOutTypeOption(event: Event): Int {
        var result = 1
        if (event.isAdminCheckoutAllowed && !event.isManualCheckoutAllowed &&
            !event.isQrScanCheckoutAllowed && !event.isAutomaticCheckoutAllowed) {
            result = 4
        } else if (event.isAdminCheckoutAllowed && !event.isManualCheckoutAllowed &&
            event.isQrScanCheckoutAllowed && !event.isAutomaticCheckoutAllowed) {
            result = 3
        } else if (event.isAdminCheckoutAllowed && event.isManualCheckoutAllowed &&
            !event.isQrScanCheckoutAllowed && !event.isAutomaticCheckoutAllowed) {
            result = 2
        }
        return result
    }

    /**
     * The lead time is start minus check-in open, shown in the largest unit whose count stays at
     * or under 100, with truncation. Examples: 30 min gives 30 min. 150 min gives 2 hours. 4 days
     * is 96 hours, so it shows 96 hours. 10 days gives 10 days. 140 days gives 20 weeks. A
     * negative difference falls into the minutes branch.
     */
    private fun setCheckInStart(event: Event) {
        val millis = event.startDate.time - event.checkInOpenDate.time
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        when {
            minutes <= 100 -> {
                viewModel.setSelfCheckInStartTime(minutes.toInt())
                viewModel.setSelfCheckInStartUnit(getString(R.string.min))
            }
            hours <= 100 -> {
                viewModel.setSelfCheckInStartTime(hours.toInt())
                viewModel.setSelfCheckInStartUnit(getString(R.string.hours))
            }
            days <= 100 -> {
                viewModel.setSelfCheckInStartTime(days.toInt())
                viewModel.setSelfCheckInStartUnit(getString(R.string.days))
            }
            else -> {
                viewModel.setSelfCheckInStartTime(days.toInt() / 7)
                viewModel.setSelfCheckInStartUnit(getString(R.string.weeks))
            }
        }
    }

    /**
     * Measures how long after the event ends check-in stays open. Example: a close 3 hours after
     * the end is 180 min, over 100, so it becomes 3 hours. The unit rules are the same as in
     * setCheckInStart.
     */
    private fun setCheckInEnd(event: Event) {
        val millis = event.checkInCloseDate.time - event.endDate.time
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        when {
            minutes <= 100 -> {
                viewModel.setSelfCheckInEndTime(minutes.toInt())
                viewModel.setSelfCheckInEndUnit(getString(R.string.min))
            }
            hours <= 100 -> {
                viewModel.setSelfCheckInEndTime(hours.toInt())
                viewModel.setSelfCheckInEndUnit(getString(R.string.hours))
            }
            days <= 100 -> {
                viewModel.setSelfCheckInEndTime(days.toInt())
                viewModel.setSelfCheckInEndUnit(getString(R.string.days))
            }
            else -> {
                viewModel.setSelfCheckInEndTime(days.toInt() / 7)
                viewModel.setSelfCheckInEndUnit(getString(R.string.weeks))
            }
        }
    }

    /**
     * Measures the gap between check-in closing and check-out opening. Example: 45 min stays 45
     * min. A whole 8-day gap is 192 hours, over 100, so it becomes 8 days.
     */
    private fun setCheckOutStart(event: Event) {
        val millis = event.checkOutOpenDate.time - event.checkInCloseDate.time
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        when {
            minutes <= 100 -> {
                viewModel.setCheckOutStartTime(minutes.toInt())
                viewModel.setCheckOutStartUnit(getString(R.string.min))
            }
            hours <= 100 -> {
                viewModel.setCheckOutStartTime(hours.toInt())
                viewModel.setCheckOutStartUnit(getString(R.string.hours))
            }
            days <= 100 -> {
                viewModel.setCheckOutStartTime(days.toInt())
                viewModel.setCheckOutStartUnit(getString(R.string.days))
            }
            else -> {
                viewModel.setCheckOutStartTime(days.toInt() / 7)
                viewModel.setCheckOutStartUnit(getString(R.string.weeks))
            }
        }
    }

    /**
     * Measures how long check-out stays open. Example: 101 min fails the minutes test and
     * truncates to 1 hour. 730 days exceeds 100 days and becomes 104 weeks, because 730 / 7
     * truncates to 104.
     */
    private fun setCheckOutEnd(event: Event) {
        val millis = event.checkOutCloseDate.time - event.checkOutOpenDate.time
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        when {
            minutes <= 100 -> {
                viewModel.setCheckOutEndTime(minutes.toInt())
                viewModel.setCheckOutEndUnit(getString(R.string.min))
            }
            hours <= 100 -> {
                viewModel.setCheckOutEndTime(hours.toInt())
                viewModel.setCheckOutEndUnit(getString(R.string.hours))
            }
            days <= 100 -> {
                viewModel.setCheckOutEndTime(days.toInt())
                viewModel.setCheckOutEndUnit(getString(R.string.days))
            }
            else -> {
                viewModel.setCheckOutEndTime(days.toInt() / 7)
                viewModel.setCheckOutEndUnit(getString(R.string.weeks))
            }
        }
    }

    override fun observeLoadingState() {
        // Only Loading and OnIdle change the overlay; any other state leaves it as it is.
        viewModel.getLoadingState().observe(this) { state ->
            when (state) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    override fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    override fun onCrossPostRaftSelected(rafts: List<Raft>?) {
        // The base records the selection; the chips row and the action-bar icon are then redrawn
        // from the same list.
        super.onCrossPostRaftSelected(rafts)
        binding.composerCrossPosted.setRafts(rafts)
        updateCrossPostIcon(binding.composerActionBar, rafts)
    }

    private fun setupUi() {
        // The check-in and check-out labels drawn below need the values that
        // initCheckInDefaultValues has already stored.
        hideRestingActionBar()
        updateSelfCheckInStart(
            viewModel.getSelfCheckInStartTime(),
            viewModel.getSelfCheckInStartUnit()
        )
        updateSelfCheckInEnd(
            viewModel.getSelfCheckInEndTime(),
            viewModel.getSelfCheckInEndUnit()
        )
        updateCheckOutStart(
            viewModel.getCheckOutStartTime(),
            viewModel.getCheckOutStartUnit()
        )
        updateCheckOutEnd(
            viewModel.getCheckOutEndTime(),
            viewModel.getCheckOutEndUnit()
        )
        setThemeColors(binding.composerActionBar)

        ThemeUtils.setImageTintColor(
            binding.composerAuthor.postAsBackground,
            ColorHelper.getBackgroundColor()
        )
        ThemeUtils.setSwitchTint(
            binding.allDaySwitch,
            ColorHelper.getPrimaryColor()
        )

        ThemeUtils.setImageTintColor(
            binding.composerStartDate.dateIcon,
            ColorHelper.getBackgroundColor()
        )
        ThemeUtils.setImageTintColor(
            binding.composerStartTime.timeIcon,
            ColorHelper.getBackgroundColor()
        )
        ThemeUtils.setTextColor(binding.endDateButton, ColorHelper.getPrimaryColor())

        // The end-date button starts with the add icon. setEndDateView switches it between add and
        // remove as the end rows are shown or hidden.
        val addIcon = ContextCompat.getDrawable(this, R.drawable.ic_add_solid)
        ThemeUtils.tintResource(addIcon, ColorHelper.getPrimaryColor())
        binding.endDateButton.setCompoundDrawablesWithIntrinsicBounds(
            addIcon,
            null,
            null,
            null
        )

        // The default header is for creating. checkEditPost runs after setupUi in onCreate and can
        // replace it with the edit texts.
        binding.composerHeader.title.setText(R.string.create_event)
        binding.composerTitle.postTitle.setHint(R.string.give_this_event_a_title)
        // The end date and time rows reuse the start-date and start-time layouts and are relabeled
        // here. Their value views are still named after the start fields.
        binding.composerEndDate.titleRequired.visibility = View.GONE
        binding.composerEndDate.startDateLabel.setText(R.string.end_date)
        binding.composerEndTime.startTimeLabel.setText(R.string.end_time)

        // A profile with alias users gets the post-as selector and is asked at once which identity
        // to post as.
        if (!profile.aliasUsers.isNullOrEmpty()) {
            setPostAsView()
            showPostAsDialog()
        }
        setUserInformation(profile)
        binding.composerTitle.postTitle.setOnFocusChangeListener { _, hasFocus ->
            binding.composerTitle.titleCharsLeft.visibility =
                if (hasFocus) View.VISIBLE else View.GONE
        }
        // The counter is MAX_TITLE_LENGTH minus the current length, so a 10-character title shows
        // MAX_TITLE_LENGTH − 10. validatePost runs on every change because an empty title disables
        // the post button.
        titleTextWatcher.addEditText(binding.composerTitle.postTitle) { text ->
            binding.composerTitle.titleCharsLeft.text =
                (MAX_TITLE_LENGTH - text.toString().length).toString()
            validatePost()
        }
        // Typing in the description routes mention suggestions to the description list; typing in
        // hosted-by routes them to the hosted-by list.
        descriptionTextWatcher.addEditText(binding.composerText) {
            searchForDescription = true
        }
        hostedByTextWatcher.addEditText(binding.composerHostedBy.hostedBy) {
            searchForDescription = false
            // An empty field shows the plain user icon. Once it has text, a fresh copy of the icon
            // is tinted with the background color using SRC_ATOP.
            if (binding.composerHostedBy.hostedBy.text.isNullOrEmpty()) {
                binding.composerHostedBy.hostedBy.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_user_default_solid,
                    0,
                    0,
                    0
                )
            } else {
                val userIcon = ContextCompat.getDrawable(this, R.drawable.ic_user_default_solid)
                userIcon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(this, R.color.background),
                    BlendModeCompat.SRC_ATOP
                )
                binding.composerHostedBy.hostedBy.setCompoundDrawablesWithIntrinsicBounds(
                    userIcon,
                    null,
                    null,
                    null
                )
            }
        }
        ticketingTextWatcher.addEditText(binding.composerTicketingLink.ticketingLink) {
            // Same icon switching as hosted-by, using the ticket icon.
            if (binding.composerTicketingLink.ticketingLink.text.isNullOrEmpty()) {
                binding.composerTicketingLink.ticketingLink.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_ticket_solid,
                    0,
                    0,
                    0
                )
            } else {
                val ticketIcon = ContextCompat.getDrawable(this, R.drawable.ic_ticket_solid)
                ticketIcon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(this, R.color.background),
                    BlendModeCompat.SRC_ATOP
                )
                binding.composerTicketingLink.ticketingLink.setCompoundDrawablesWithIntrinsicBounds(
                    ticketIcon,
                    null,
                    null,
                    null
                )
            }
        }
        // The clear button is visible only while the ticketing field has focus; tapping it empties
        // the field, which runs the ticketing watcher again.
        binding.composerTicketingLink.ticketingLink.setOnFocusChangeListener { _, hasFocus ->
            binding.composerTicketingLink.clearButton.visibility =
                if (hasFocus) View.VISIBLE else View.GONE
        }
        binding.composerTicketingLink.clearButton.setOnClickListener {
            binding.composerTicketingLink.ticketingLink.setText(null)
        }
        // Uses the attachments adapter that setPostContentForEdit also fills when editing.
        binding.composerAttachments.attachmentsList.adapter = attachmentsAdapter
        setUserTagging(binding)

        binding.composerStartDate.root.setOnClickListener { showStartDateDialog() }
        binding.composerEndDate.root.setOnClickListener { showEndDateDialog() }
        binding.composerStartTime.root.setOnClickListener { showStartTimeDialog() }
        binding.composerEndTime.root.setOnClickListener { showEndTimeDialog() }
        // Shows or hides the end rows without changing the stored end date.
        binding.endDateButton.setOnClickListener { setEndDateView() }
        // The all-day and repeat listeners are set up through helpers so that
        // setPostContentForEdit can detach them and later reinstall the same behavior.
        setAllDaySwitchListener()
        setRecurrenceSwitchListener()
        binding.composerRecurrence.setOnClickListener { showRepeatOptionsDialog() }
        binding.composerLocation.root.setOnClickListener { onEventLocationClicked() }
        binding.composerCheckIn.checkInOutOptionsButton.setOnClickListener {
            onCheckInOptionsClicked()
        }
        setCheckInSwitchesListeners()
        binding.composerCheckIn.checkInTypeButton.setOnClickListener { showCheckInTypeDialog() }
        binding.composerCheckIn.checkOutTypeButton.setOnClickListener { showCheckOutTypeDialog() }
        binding.composerCheckIn.checkInStart.setOnClickListener { showCheckInStartDialog() }
        binding.composerCheckIn.checkInEnd.setOnClickListener { showCheckInEndDialog() }
        binding.composerCheckIn.checkOutStart.setOnClickListener { showCheckOutStartDialog() }
        binding.composerCheckIn.checkOutEnd.setOnClickListener { showCheckOutEndDialog() }
        binding.composerRaftSelector.selectedRaftButton.setOnClickListener { openRaftSelection() }
        // A null topic list in the viewModel opens the dialog with nothing selected.
        binding.composerTopics.root.setOnClickListener {
            showPostTopicsDialog(viewModel.getTopics() ?: emptyList())
        }
        binding.composerCrossPosted.crossPostRafts.setOnClickListener {
            showCrossPostRaftsDialog()
        }
        binding.composerImages.imageOptions.setOnClickListener { onImageOptionsClicked() }
        binding.composerImages.imageCount.setOnClickListener { showAllPostImages() }
        binding.composerImages.imagePreview.setOnClickListener { showAllPostImages() }
        binding.composerImages.uploadPlaceholder.setOnClickListener { showAddMediaDialog() }
        // Closing finishes the activity without posting.
        binding.composerHeader.closeButton.setOnClickListener { finish() }
        binding.composerHeader.postButton.setOnClickListener { onPostButtonClicked() }
        // Each action-bar button has a normal and a resting variant, and both call the same
        // handler.
        binding.composerActionBar.topicsButton.setOnClickListener {
            showPostTopicsDialog(viewModel.getTopics() ?: emptyList())
        }
        binding.composerActionBar.restingTopicsButton.setOnClickListener {
            showPostTopicsDialog(viewModel.getTopics() ?: emptyList())
        }
        binding.composerActionBar.mediaButton.setOnClickListener { showAddMediaDialog() }
        binding.composerActionBar.restingMediaButton.setOnClickListener { showAddMediaDialog() }
        binding.composerActionBar.gifButton.setOnClickListener { onGifButtonClicked() }
        binding.composerActionBar.restingGifButton.setOnClickListener { onGifButtonClicked() }
        binding.composerActionBar.attachmentButton.setOnClickListener { onAttachmentClicked() }
        binding.composerActionBar.restingAttachmentButton.setOnClickListener { onAttachmentClicked() }
        binding.composerActionBar.crossPostButton.setOnClickListener {
            showCrossPostRaftsDialog()
        }
        binding.composerActionBar.restingCrossPostButton.setOnClickListener {
            showCrossPostRaftsDialog()
        }
    }

    /**
     * Toggles the check-in options section and flips the chevron to match its new visibility.
     */
    private fun onCheckInOptionsClicked() {
        if (binding.composerCheckIn.checkInOutOptions.visibility == View.VISIBLE) {
            binding.composerCheckIn.checkInOutOptions.visibility = View.GONE
            binding.composerCheckIn.checkInOutOptionsChevron.setImageResource(R.drawable.ic_chevron_down)
        } else {
            binding.composerCheckIn.checkInOutOptions.visibility = View.VISIBLE
            binding.composerCheckIn.checkInOutOptionsChevron.setImageResource(R.drawable.ic_chevron_up)
        }
    }

    private fun setCheckInSwitchesListeners() {
        binding.composerCheckIn.checkInSwitch.setOnCheckedChangeListener { _, isChecked ->
            setCheckIn(isChecked)
        }
        binding.composerCheckIn.checkOutSwitch.setOnCheckedChangeListener { _, isChecked ->
            setCheckOut(isChecked)
        }
    }

    private fun setAllDaySwitchListener() {
        binding.allDaySwitch.setOnCheckedChangeListener { _, isChecked ->
            setAllDay(isChecked)
        }
    }

    private fun setRecurrenceSwitchListener() {
        binding.repeatSwitch.setOnCheckedChangeListener { _, isChecked ->
            setEventRecurrence(isChecked)
        }
    }

    /**
     * Does nothing until a start date exists. The sheet gets the start and the current rule, and
     * its result goes to updateRecurrence.
     */
    private fun showRepeatOptionsDialog() {
        viewModel.getStartDate()?.let {
            val repeatOptionsBottomSheetFragment =
                RepeatOptionsBottomSheetFragment.newInstance(
                    it,
                    viewModel.getRecurrences()
                ) { text, recurrence ->
                    updateRecurrence(
                        text,
                        recurrence
                    )
                }
            repeatOptionsBottomSheetFragment.show(
                supportFragmentManager,
                repeatOptionsBottomSheetFragment.tag
            )
        }
    }

    /**
     * Stores the raw rule string for posting and shows the readable text supplied by the caller.
     */
    private fun updateRecurrence(text: String, recurrence: String) {
        viewModel.setRecurrences(recurrence)
        binding.composerRecurrence.text = text
    }

    /**
     * Turning the switch off clears the rule, so onPostButtonClicked treats the event as
     * non-recurring. Turning it on builds an iCalendar-style daily rule from the start date,
     * "DTSTART:" plus the formatted start, then "\nRRULE:FREQ=DAILY". This requires a start date
     * to be set.
     */
    private fun setEventRecurrence(isChecked: Boolean) {
        binding.composerRecurrence.visibility = if (isChecked)  View.VISIBLE else View.GONE
        if (!isChecked) {
            viewModel.setRecurrences(null)
        } else {
            val label = getString(R.string.recurring_first_option)
            updateRecurrence(label, "DTSTART:" +
                    RepeatOptionsBottomSheetFragment.recurringFormat.format(viewModel.getStartDate()!!.time) +
                    "\nRRULE:FREQ=DAILY"
            )
        }
    }

    /**
     * The same amount-and-unit sheet serves all four check-in and check-out windows. It is seeded
     * with the current values and returns the picked pair to the matching update function.
     */
    private fun showCheckOutEndDialog() {
        val bottomSheetFragment = CheckInStartBottomSheetFragment.newInstance(
            viewModel.getCheckOutEndTime(),
            viewModel.getCheckOutEndUnit(),
            ) { time, unit -> updateCheckOutEnd(time, unit) }
        bottomSheetFragment.show(
            supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * Each update function follows the same pattern: store the amount and unit, then render the
     * label from a format string, for example 30 and the minutes label.
     */
    private fun updateCheckOutEnd(time: Int, unit: String) {
        viewModel.setCheckOutEndTime(time)
        viewModel.setCheckOutEndUnit(unit)
        binding.composerCheckIn.checkOutEnd.text =
            getString(R.string.check_out_end_option, time, unit)
    }

    private fun showCheckInEndDialog() {
        val bottomSheetFragment = CheckInStartBottomSheetFragment.newInstance(
            viewModel.getSelfCheckInEndTime(),
            viewModel.getSelfCheckInEndUnit()
        ) { time, unit ->
            updateSelfCheckInEnd(
                time,
                unit
            )
        }
        bottomSheetFragment.show(
            supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * The close-time label adds a third format argument, the "after event ends" text, because this
     * window is measured from the event's end.
     */
    private fun updateSelfCheckInEnd(time: Int, unit: String) {
        viewModel.setSelfCheckInEndTime(time)
        viewModel.setSelfCheckInEndUnit(unit)
        binding.composerCheckIn.checkInEnd.text = getString(
            R.string.self_check_in_end_option,
            time, unit,
            getString(R.string.after_event_ends)
        )
    }

    private fun showCheckOutStartDialog() {
        val bottomSheetFragment = CheckInStartBottomSheetFragment.newInstance(
            viewModel.getCheckOutStartTime(),
            viewModel.getCheckOutStartUnit()
        ) { time, unit ->
            updateCheckOutStart(
                time,
                unit
            )
        }
        bottomSheetFragment.show(
            supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    private fun showCheckInStartDialog() {
        val bottomSheetFragment = CheckInStartBottomSheetFragment.newInstance(
            viewModel.getSelfCheckInStartTime(),
            viewModel.getSelfCheckInStartUnit()
        ) { time, unit ->
            updateSelfCheckInStart(
                time,
                unit
            )
        }
        bottomSheetFragment.show(
            supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * The type sheet opens on the currently stored option and passes the new choice to
     * updateSelfCheckIn.
     */
    private fun showCheckInTypeDialog() {
        val bottomSheetFragment = CheckInTypeBottomSheetFragment.newInstance(
            viewModel.getSelfCheckInType()
        ) { option -> updateSelfCheckIn(option) }
        bottomSheetFragment.show(
            supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * Opens on the stored check-out type and passes the choice to updateSelfCheckOut.
     */
    private fun showCheckOutTypeDialog() {
        val bottomSheetFragment = CheckOutTypeBottomSheetFragment.newInstance(
            viewModel.getSelfCheckOutType()
        ) { option -> updateSelfCheckOut(option) }
        bottomSheetFragment.show(
            supportFragmentManager,
            bottomSheetFragment.tag
        )
    }

    /**
     * Admin check-out stays allowed for every option. Option 2 adds manual, 3 adds QR scan, 4 is
     * admin only, and any other value adds automatic check-out. The stored option then drives
     * setCheckoutTypeView.
     */
    private fun updateSelfCheckOut(option: Int) {
        viewModel.setSelfCheckOutType(option)
        when (option) {
            2 -> {
                viewModel.setAdminCheckOutAllowed(true)
                viewModel.setManualCheckOutAllowed(true)
                viewModel.setQrScanCheckOutAllowed(false)
                viewModel.setAutomaticCheckOutAllowed(false)
            }
            3 -> {
                viewModel.setAdminCheckOutAllowed(true)
                viewModel.setManualCheckOutAllowed(false)
                viewModel.setQrScanCheckOutAllowed(true)
                viewModel.setAutomaticCheckOutAllowed(false)
            }
            4 -> {
                viewModel.setAdminCheckOutAllowed(true)
                viewModel.setManualCheckOutAllowed(false)
                viewModel.setQrScanCheckOutAllowed(false)
                viewModel.setAutomaticCheckOutAllowed(false)
            }
            else -> {
                viewModel.setAdminCheckOutAllowed(true)
                viewModel.setManualCheckOutAllowed(false)
                viewModel.setQrScanCheckOutAllowed(false)
                viewModel.setAutomaticCheckOutAllowed(true)
            }
        }
        setCheckoutTypeView(option)
    }

    /**
     * Options 1 and 4 hide the start and end window rows; only options 2 and 3 show them. Example:
     * choosing 3 shows the QR icon, the QR texts and both window rows.
     */
    private fun setCheckoutTypeView(option: Int) {
        val typeText = when (option) {
            2 -> getString(R.string.self_check_out_with_no_verification)
            3 -> getString(R.string.self_check_out_with_qr_code)
            4 -> getString(R.string.manual_admin_only_check_out)
            else -> getString(R.string.automatically_check_members_out_when_event_ends)
        }
        val explanationText = when (option) {
            2 -> getString(R.string.check_out_no_verification_explanation)
            3 -> getString(R.string.check_out_qr_code_explanation)
            4 -> getString(R.string.admin_check_out_explanation)
            else -> getString(R.string.automatic_check_out_explanation)
        }
        val icon = when (option) {
            3 -> R.drawable.ic_qr_code
            4 -> R.drawable.ic_check_all
            else -> R.drawable.ic_user_check_solid
        }
        binding.composerCheckIn.checkOutTypeIcon.setImageResource(icon)
        binding.composerCheckIn.checkOutTypeLabel.text = typeText
        binding.composerCheckIn.checkOutTypeExplanation.text = explanationText
        binding.composerCheckIn.checkOutStart.visibility = if (option == 1 || option == 4) {
            View.GONE
        } else {
            View.VISIBLE
        }
        binding.composerCheckIn.checkOutEnd.visibility = if (option == 1 || option == 4) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun updateCheckOutStart(time: Int, unit: String) {
        viewModel.setCheckOutStartTime(time)
        viewModel.setCheckOutStartUnit(unit)
        binding.composerCheckIn.checkOutStart.text =
            getString(R.string.check_out_start_option, time, unit)
    }

    private fun updateSelfCheckInStart(time: Int, unit: String) {
        viewModel.setSelfCheckInStartTime(time)
        viewModel.setSelfCheckInStartUnit(unit)
        binding.composerCheckIn.checkInStart.text =
            getString(R.string.self_check_in_start_option, time, unit)
    }

    /**
     * Option 2 allows admin, QR and location. 3 allows admin and QR. 4 allows admin only. Any
     * other value allows only manual self check-in with no verification. The type row is redrawn
     * afterwards.
     */
    private fun updateSelfCheckIn(option: Int) {
        viewModel.setSelfCheckInType(option)
        when (option) {
            2 -> {
                viewModel.setAdminCheckInAllowed(true)
                viewModel.setQrScanCheckInAllowed(true)
                viewModel.setLocationCheckInAllowed(true)
                viewModel.setManualCheckInAllowed(false)
            }
            3 -> {
                viewModel.setAdminCheckInAllowed(true)
                viewModel.setQrScanCheckInAllowed(true)
                viewModel.setLocationCheckInAllowed(false)
                viewModel.setManualCheckInAllowed(false)
            }
            4 -> {
                viewModel.setAdminCheckInAllowed(true)
                viewModel.setQrScanCheckInAllowed(false)
                viewModel.setLocationCheckInAllowed(false)
                viewModel.setManualCheckInAllowed(false)
            }
            else -> {
                viewModel.setAdminCheckInAllowed(false)
                viewModel.setQrScanCheckInAllowed(false)
                viewModel.setLocationCheckInAllowed(false)
                viewModel.setManualCheckInAllowed(true)
            }
        }
        setCheckInTypeView(option)
    }

    /**
     * Option 1 gets the no-verification texts and the user-check icon, 2 and 3 get the QR icon,
     * and anything else is treated as admin-only. The area explanation differs only for option 1.
     */
    private fun setCheckInTypeView(option: Int) {
        val typeText = when (option) {
            1 -> getString(R.string.self_check_in_with_no_verification)
            2 -> getString(R.string.self_check_in_with_qr_code_and_location)
            3 -> getString(R.string.qr_code_only)
            else -> getString(R.string.admin_only_check_in)
        }
        val explanationText = when (option) {
            1 -> getString(R.string.no_verification_explanation)
            2 -> getString(R.string.qr_and_location_explanation)
            3 -> getString(R.string.qr_explanation)
            else -> getString(R.string.admin_explanation)
        }
        val areaText = when (option) {
            1 -> getString(R.string.check_in_explanation_no_verification)
            else -> getString(R.string.check_in_explanation_default)
        }
        val icon = when (option) {
            2, 3 -> R.drawable.ic_qr_code
            1 -> R.drawable.ic_user_check_solid
            else -> R.drawable.ic_check_all
        }
        binding.composerCheckIn.checkInTypeIcon.setImageResource(icon)
        binding.composerCheckIn.checkInTypeLabel.text = typeText
        binding.composerCheckIn.checkInTypeExplanation.text = explanationText
        binding.composerCheckIn.checkInExplanation.text = areaText
    }

    /**
     * Resets everything to the defaults: type 1 (manual only), all check-out flags off, and the
     * default windows from initCheckInDefaultValues. Because setCheckIn(true) calls this, every
     * time check-in is switched on, earlier custom choices are discarded.
     */
    private fun setSelfCheckIn() {
        viewModel.setAllowSelfCheckIn(true)
        viewModel.setSelfCheckInType(1)
        viewModel.setAdminCheckInAllowed(false)
        viewModel.setQrScanCheckInAllowed(false)
        viewModel.setLocationCheckInAllowed(false)
        viewModel.setManualCheckInAllowed(true)
        viewModel.setCheckOutAttendees(false)
        viewModel.setAutomaticCheckOutAllowed(false)
        viewModel.setQrScanCheckOutAllowed(false)
        viewModel.setAdminCheckOutAllowed(false)
        viewModel.setManualCheckOutAllowed(false)
        initCheckInDefaultValues()

        updateSelfCheckInStart(
            viewModel.getSelfCheckInStartTime(),
            viewModel.getSelfCheckInStartUnit()
        )
        updateSelfCheckInEnd(
            viewModel.getSelfCheckInEndTime(),
            viewModel.getSelfCheckInEndUnit()
        )
        updateCheckOutStart(
            viewModel.getCheckOutStartTime(),
            viewModel.getCheckOutStartUnit()
        )
        updateCheckOutEnd(
            viewModel.getCheckOutEndTime(),
            viewModel.getCheckOutEndUnit()
        )
        // The type row is set directly to the option-1 texts and icon, which are the same values
        // setCheckInTypeView(1) would choose apart from the area explanation.
        binding.composerCheckIn.checkInTypeLabel.text = getString(R.string.self_check_in_with_no_verification)
        binding.composerCheckIn.checkInTypeExplanation.text = getString(R.string.no_verification_explanation)
        binding.composerCheckIn.checkInTypeIcon.setImageResource(R.drawable.ic_user_check_solid)
        binding.composerCheckIn.checkInStart.visibility = View.VISIBLE
        binding.composerCheckIn.checkInEnd.visibility = View.VISIBLE
    }

    private fun onEventLocationClicked() {
        // Only requests the suggestions. The sheet is shown when they arrive in
        // onSuggestedLocationsReceived.
        viewModel.getEventSuggestedLocations()
    }

    override fun onSuggestedLocationsReceived(locations: List<CommunityLocation>) {
        // The same fragment instance is added only once, so repeated results update the open sheet
        // instead of showing it a second time.
        if (!locationsBottomSheetFragment.isAdded) {
            locationsBottomSheetFragment.show(
                supportFragmentManager,
                locationsBottomSheetFragment.tag
            )
        }
        locationsBottomSheetFragment.setLocations(locations)
    }

    override fun onPredictionsReceived(locations: List<AutocompletePrediction>) {
        // Autocomplete predictions for a typed search term are passed straight to the sheet.
        locationsBottomSheetFragment.setPlacesResult(locations)
    }

    private fun onGetCurrentPlace() {
        // The current place is requested only when isLocationPermissionsGranted, called with 213,
        // returns true.
        if (isLocationPermissionsGranted(213)) {
            viewModel.getCurrentPlace(this)
        }
    }

    override fun onNearbyLocationsReceived(locations: List<PlaceLikelihood>) {
        locationsBottomSheetFragment.setNearbyPlaces(locations)
    }

    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        viewModel.getLocation(event.placeId)
        showWaitOverlay()
    }

    override fun onLocationCreated(location: Location) {
        updateLocation(location)
    }

    /**
     * Only the field's text changes here; the viewModel stores the location through its own
     * callbacks.
     */
    private fun updateLocation(location: Location) {
        binding.composerLocation.location.text = location.name
    }

    private fun showStartDateDialog() {
        // The picker opens on the stored start, or today, and cannot go before today.
        val startCalendar = viewModel.getStartDate() ?: Calendar.getInstance()
        val datePickerDialog = DatePickerDialog.newInstance( { _, year, month, day ->
            val configuration = resources.configuration
            configuration.setLocale(Locale.US)
            configuration.setLayoutDirection(Locale.US)
            createConfigurationContext(configuration)
            if (viewModel.getStartDate() == null) {
                viewModel.setStartDate(Calendar.getInstance())
            }
            // Only year, month and day change, so the chosen time of day is kept.
            viewModel.getStartDate()?.set(Calendar.YEAR, year)
            viewModel.getStartDate()?.set(Calendar.MONTH, month)
            viewModel.getStartDate()?.set(Calendar.DAY_OF_MONTH, day)

            updateStartDateAndTime()

            // If the end is missing or now earlier than the start, it is moved to one hour after
            // the start. Example: moving a 15:00 start from 5 March to 10 March while the end is 5
            // March 16:00 makes the end 10 March 16:00.
            if (viewModel.getEndDate() == null ||
                viewModel.getEndDate()!!.timeInMillis < viewModel.getStartDate()!!.timeInMillis) {
                viewModel.setEndDate(Calendar.getInstance())
                viewModel.getEndDate()!!.time = viewModel.getStartDate()!!.time
                viewModel.getEndDate()!!.add(Calendar.HOUR_OF_DAY, 1)
                updateEndDateAndTime()
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
            startCalendar.get(Calendar.DAY_OF_MONTH) )
        datePickerDialog.minDate = Calendar.getInstance()
        datePickerDialog.setAccentColor(ColorHelper.getBackgroundColor())
        datePickerDialog.show(supportFragmentManager, datePickerDialog.tag)
    }

    private fun showEndDateDialog() {
        // The picker opens on the stored end, or today, and its minimum date is the start date
        // when there is one.
        val endCalendar = viewModel.getEndDate() ?: Calendar.getInstance()
        val datePickerDialog = DatePickerDialog.newInstance({ _, year, month, day ->
            if (viewModel.getEndDate() == null) {
                viewModel.setEndDate(Calendar.getInstance())
            }
            viewModel.getEndDate()?.set(Calendar.YEAR, year)
            viewModel.getEndDate()?.set(Calendar.MONTH, month)
            viewModel.getEndDate()?.set(Calendar.DAY_OF_MONTH, day)

            updateEndDateAndTime()

            // The start must be set here. If the new end is not after it, the start becomes one
            // hour before the end. Example: start 12 March 18:00 with the end date set to 12 March
            // while the end time is 17:00 moves the start to 16:00.
            if (viewModel.getStartDate()!!.timeInMillis >= viewModel.getEndDate()!!.timeInMillis) {
                val startDate = Calendar.getInstance()
                startDate.time = viewModel.getEndDate()!!.time
                startDate.add(Calendar.HOUR_OF_DAY, -1)
                viewModel.setStartDate(startDate)
                updateStartDateAndTime()
            }
        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
            endCalendar.get(Calendar.DAY_OF_MONTH) )

        datePickerDialog.minDate = if (viewModel.getStartDate() != null) {
            viewModel.getStartDate()
        } else {
            Calendar.getInstance()
        }
        datePickerDialog.setAccentColor(ColorHelper.getBackgroundColor())
        datePickerDialog.show(supportFragmentManager, datePickerDialog.tag)
    }

    private fun showStartTimeDialog() {
        // The picker works on a clone, so the stored start changes only after the new time passes
        // the future check.
        val startCalendar = viewModel.getStartDate()?.clone() as Calendar? ?: Calendar.getInstance()
        val timePickerDialog = TimePickerDialog.newInstance( { _, hour, minute, _ ->
            startCalendar.set(Calendar.HOUR_OF_DAY, hour)
            startCalendar.set(Calendar.MINUTE, minute)
            // Only times later than now are accepted. Example: at 14:37 today, picking 14:00 shows
            // the past-time dialog and leaves the start unchanged, while 15:30 is stored with
            // seconds zeroed.
            if (startCalendar.time.time > System.currentTimeMillis()) {
                if (viewModel.getStartDate() == null) {
                    viewModel.setStartDate(Calendar.getInstance())
                }
                viewModel.getStartDate()?.set(Calendar.HOUR_OF_DAY, hour)
                viewModel.getStartDate()?.set(Calendar.MINUTE, minute)
                viewModel.getStartDate()?.set(Calendar.SECOND, 0)
                viewModel.getStartDate()?.set(Calendar.MILLISECOND, 0)

                updateStartDateAndTime()

                // The gap stays 0 when there is no end. Example: start 15:30 with end 16:00 gives
                // 30 minutes, which is under 60, so the end moves to 16:30.
                var minutes: Long = 0
                if (viewModel.getEndDate() != null) {
                    minutes = TimeUnit.MILLISECONDS.toMinutes(viewModel.getEndDate()!!.timeInMillis - viewModel.getStartDate()!!.timeInMillis)
                }

                // Keep the end at least an hour after the new start
                if (viewModel.getEndDate() == null ||
                    viewModel.getEndDate()!!.timeInMillis <= viewModel.getStartDate()!!.timeInMillis ||
                    minutes < 60) {
                    val endDate = Calendar.getInstance()
                    endDate.time = viewModel.getStartDate()!!.time
                    endDate.add(Calendar.HOUR_OF_DAY, 1)
                    viewModel.setEndDate(endDate)
                    updateEndDateAndTime()
                }
            } else {
                showPastTimeErrorDialog()
            }
        }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(this) )
        timePickerDialog.setAccentColor(ColorHelper.getBackgroundColor())
        timePickerDialog.show(supportFragmentManager, timePickerDialog.tag)
    }

    private fun showEndTimeDialog() {
        val endCalendar = viewModel.getEndDate() ?: Calendar.getInstance()
        // Unlike the start time, an end time is not checked against the clock.
        val timePickerDialog = TimePickerDialog.newInstance( { _, hour, minute, _ ->
            if (viewModel.getEndDate() == null) {
                viewModel.setEndDate(Calendar.getInstance())
            }
            viewModel.getEndDate()?.set(Calendar.HOUR_OF_DAY, hour)
            viewModel.getEndDate()?.set(Calendar.MINUTE, minute)
            viewModel.getEndDate()?.set(Calendar.SECOND, 0)
            viewModel.getEndDate()?.set(Calendar.MILLISECOND, 0)

            updateEndDateAndTime()

            // The start must be set here. An end at or before the start pulls the start back to
            // one hour before the end. Example: start 15:00 with the end set to 14:00 makes the
            // start 13:00.
            if (viewModel.getStartDate()!!.timeInMillis >= viewModel.getEndDate()!!.timeInMillis) {
                val startDate = Calendar.getInstance()
                startDate.time = viewModel.getEndDate()!!.time
                startDate.add(Calendar.HOUR_OF_DAY, -1)
                viewModel.setStartDate(startDate)
                updateStartDateAndTime()
            }
        }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(this) )
        timePickerDialog.setAccentColor(ColorHelper.getBackgroundColor())
        timePickerDialog.show(supportFragmentManager, timePickerDialog.tag)
    }

    private fun showPastTimeErrorDialog() {
        // A new post gets the generic past-time message; a post being edited gets the
        // edit-past-event dialog instead.
        if (viewModel.getPost() == null) {
            ViewUtils.makeAlertDialog(this,
                R.string.time_in_the_past,
                R.string.setting_event_in_the_past,
                R.string.ok) { dialog, _ -> dialog.dismiss() }.show()
        } else {
            showEditInThePastDialog()
        }
    }

    private fun showEditInThePastDialog() {
        // Built with the string-based overload; the OK button only dismisses the dialog.
        ViewUtils.makeAlertDialog(this,
            getString(R.string.edit_past_event_title),
            getString(R.string.edit_past_event_message),
            R.string.ok,
            { dialog, _ -> dialog.dismiss() },
            -1,
            null,
            true
        ).show()
    }

    private fun updateStartDateAndTime() {
        // A null date leaves the labels unchanged. The date and time labels always come from the
        // same Calendar.
        viewModel.getStartDate()?.let {
            binding.composerStartDate.startDateValue.text = dateFormatter.format(it.time)
            binding.composerStartTime.startTimeValue.text = timeFormatter.format(it.time)
        }
    }

    private fun updateEndDateAndTime() {
        // End values are written into the reused start layouts of the end rows.
        viewModel.getEndDate()?.let {
            binding.composerEndDate.startDateValue.text = dateFormatter.format(it.time)
            binding.composerEndTime.startTimeValue.text = timeFormatter.format(it.time)
        }
    }

    /**
     * The flag is stored and the time rows are hidden; the stored Calendars keep their times. When
     * all-day is turned off, the end time row comes back only if the end date row is showing.
     */
    private fun setAllDay(isAllDay: Boolean) {
        viewModel.setAllDay(isAllDay)
        if (isAllDay) {
            binding.endDateButton.setText(R.string.end_date_no_case)
            binding.composerStartTime.root.visibility = View.GONE
            binding.composerEndTime.root.visibility = View.GONE
        } else {
            binding.endDateButton.setText(R.string.end_date_time)
            binding.composerStartTime.root.visibility = View.VISIBLE
            if (binding.composerEndDate.root.visibility == View.VISIBLE) {
                binding.composerEndTime.root.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only visibility and the button icon change; the stored end date remains in the viewModel
     * either way. The end time row appears only when all-day is off.
     */
    private fun setEndDateView() {
        if (binding.composerEndDate.root.visibility == View.VISIBLE) {
            binding.composerEndDate.root.visibility = View.GONE
            binding.composerEndTime.root.visibility = View.GONE
            val addIcon = ContextCompat.getDrawable(this, R.drawable.ic_add_solid)
            ThemeUtils.tintResource(addIcon, ColorHelper.getPrimaryColor())
            binding.endDateButton.setCompoundDrawablesWithIntrinsicBounds(
                addIcon,
                null,
                null,
                null
            )
        } else {
            binding.composerEndDate.root.visibility = View.VISIBLE
            if (!binding.allDaySwitch.isChecked) {
                binding.composerEndTime.root.visibility = View.VISIBLE
            }
            val removeIcon = ContextCompat.getDrawable(this, R.drawable.ic_remove_solid)
            ThemeUtils.tintResource(removeIcon, ColorHelper.getPrimaryColor())
            binding.endDateButton.setCompoundDrawablesWithIntrinsicBounds(
                removeIcon,
                null,
                null,
                null
            )
        }
    }

    private fun setCheckIn(checkInEnabled: Boolean) {
        // Turning check-in on runs setSelfCheckIn, replacing earlier check-in and check-out
        // settings with the defaults. Turning it off unchecks the check-out switch, which calls
        // setCheckOut(false) when the listener is attached.
        viewModel.setCheckInAttendees(checkInEnabled)
        binding.composerCheckIn.checkInOptionsSection.visibility = if (checkInEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (checkInEnabled) {
            ThemeUtils.setImageTintColor(
                binding.composerCheckIn.checkInIcon,
                ContextCompat.getColor(this, R.color.background)
            )
            setSelfCheckIn()
            binding.composerCheckIn.checkInExplanation.setText(R.string.check_in_explanation_no_verification)
        } else {
            ThemeUtils.setImageTintColor(
                binding.composerCheckIn.checkInIcon,
                ContextCompat.getColor(this, R.color.grey)
            )
            binding.composerCheckIn.checkOutSwitch.isChecked = false
            binding.composerCheckIn.checkInExplanation.setText(R.string.enable_check_in_toggle_description)
        }
    }

    private fun setCheckOut(checkOutEnabled: Boolean) {
        binding.composerCheckIn.checkOutTypeButton.visibility = if (checkOutEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Turning check-out on sets attendees, automatic and type 1 only; the admin, manual and QR
        // check-out flags keep their current values. Turning it off clears attendees and automatic
        // check-out.
        if (checkOutEnabled) {
            setDefaultCheckOutValues()
            ThemeUtils.setImageTintColor(
                binding.composerCheckIn.checkOutIcon,
                ContextCompat.getColor(this, R.color.background)
            )
        } else {
            viewModel.setCheckOutAttendees(false)
            viewModel.setAutomaticCheckOutAllowed(false)
            ThemeUtils.setImageTintColor(
                binding.composerCheckIn.checkOutIcon,
                ContextCompat.getColor(this, R.color.grey)
            )
        }
    }

    /**
     * Type 1 is the automatic check-out option in setCheckoutTypeView.
     */
    private fun setDefaultCheckOutValues() {
        viewModel.setCheckOutAttendees(true)
        viewModel.setAutomaticCheckOutAllowed(true)
        viewModel.setSelfCheckOutType(1)
    }

    /**
     * These overrides connect the base class's hooks to this layout's views: the action bar,
     * attachments list, images block and author header.
     */
    override fun updateActionBarAttachments() {
        updateAttachmentIcon(binding.composerActionBar,
            viewModel.getAttachments(), viewModel.getAttachmentsToUpload())
    }

    override fun showAttachmentsInComposer() {
        binding.composerAttachments.attachmentsList.visibility = View.VISIBLE
    }

    override fun hideRestingActionBar() {
        hideRestingActionBar(binding.composerActionBar)
    }

    override fun updateImagePreview() {
        // The preview shows the first media item. The counter is built from the newly attached
        // media plus the images already on the edited post.
        updateImagePreview(binding.composerImages, getFirstMediaItem())
        updateImagesCounter(viewModel.getAttachedMedia(), viewModel.getPost()?.images, binding.composerImages.imageCount)

        updateMediaIcon(binding.composerActionBar, viewModel.getAttachedMedia(), viewModel.getPost())
        updateGifIcon(binding.composerActionBar, viewModel.getAttachedMedia(), viewModel.getPost())
    }

    override fun setUserInformation(profile: Profile) {
        setProfileInformation(binding.composerAuthor, profile)
    }

    override fun setPostAsView() {
        // Tapping the author name reopens the post-as choice.
        setPostAs(binding.composerAuthor)
        binding.composerAuthor.userName.setOnClickListener { showPostAsDialog() }
    }

    override fun disablePostAsView() {
        removePostAsView(binding.composerAuthor)
    }

    override fun onTopicsSelected(topics: List<Topic>) {
        // The base stores the topics; the chips and the action-bar icon are then redrawn from
        // them.
        super.onTopicsSelected(topics)
        binding.composerTopics.setupPostTopics(topics)
        updateTopicIcon(binding.composerActionBar, topics)
    }

    override fun onPostButtonClicked() {
        // A non-recurring event posts at once. An edited event that has a recurrence parent goes
        // through handleRecurringEventAlert, after a check-in warning when check-in is on. A
        // recurring event without a parent asks about editing the series when edited, or shows
        // only the check-in warning when new. Example: a new daily event with check-in on shows
        // the check-in dialog, and OK posts it.
        if (!viewModel.getRecurrences().isNullOrEmpty()) {
            if (viewModel.getPost()?.event?.recurrenceParentPk != null) {
                if (viewModel.getPost() != null) {
                    if (viewModel.getCheckInAttendees()) {
                        ViewUtils.makeAlertDialog(this, R.string.edit_check_in_recurring_title,
                            R.string.edit_check_in_recurring_message, R.string.ok) {
                                dialog, _ -> handleRecurringEventAlert()
                            dialog.dismiss()
                        }.show()
                    } else {
                        handleRecurringEventAlert()
                    }
                } else {
                    postEvent()
                }
            } else {
                if (viewModel.getPost() != null) {
                    if (viewModel.getCheckInAttendees()) {
                        ViewUtils.makeAlertDialog(this, R.string.edit_check_in_recurring_title,
                            R.string.edit_check_in_recurring_message, R.string.ok) {
                                dialog, _ -> showEditingRecurringParentAlert()
                            dialog.dismiss()
                        }.show()
                    } else {
                        showEditingRecurringParentAlert()
                    }
                } else {
                    if (viewModel.getCheckInAttendees()) {
                        ViewUtils.makeAlertDialog(this, R.string.check_in_recurring_title,
                            R.string.check_in_recurring_message, R.string.ok) { dialog, _ ->
                            postEvent()
                            dialog.dismiss()
                        }.show()
                    } else {
                        postEvent()
                    }
                }
            }
        } else {
            postEvent()
        }
    }

    /**
     * A changed time offers "just this" or "this and following"; otherwise the choice is "all
     * events" or "just this".
     */
    private fun handleRecurringEventAlert() {
        if (eventTimeChanged()) {
            showEditStartTimeRecurringChildAlert()
        } else {
            showEditingRecurringChildAlert()
        }
    }

    /**
     * Compares the start and end epoch milliseconds and the all-day flag with the post being
     * edited; without a post the result is false. The post must carry an event and both dates must
     * be set, because the !! operators throw otherwise.
     */
    private fun eventTimeChanged(): Boolean {
        viewModel.getPost()?.let { post ->
            val event = post.event!!
            if (event.startDate.time != viewModel.getStartDate()!!.time.time) {
                return true
            }
            if (event.endDate.time != viewModel.getEndDate()!!.time.time) {
                return true
            }
            if (event.isAllDay != viewModel.isAllDay()) {
                return true
            }
        }
        return false
    }

    private fun showEditingRecurringParentAlert() {
        // OK posts the edit; Cancel only dismisses, leaving the composer open.
        ViewUtils.makeAlertDialog(this,
            R.string.recurring_edit_parent_title,
            R.string.recurring_edit_parent_message,
            R.string.ok,
            { _, _ -> postEvent() },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    private fun showEditingRecurringChildAlert() {
        // "All events" sets the edit-parent flag before posting; "just this" posts without it.
        ViewUtils.makeAlertDialog(this,
            R.string.recurring_edit_child_title,
            R.string.recurring_edit_child_message,
            R.string.recurring_edit_all_events,
            { _, _ ->
                viewModel.setEditParentRecurrence(true)
                postEvent()
            },
            R.string.recurring_edit_just_this,
            { _, _ ->
                postEvent()
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    private fun showEditStartTimeRecurringChildAlert() {
        // "This and following" sets promote-to-parent before posting; "just this" posts as a
        // single edit.
        ViewUtils.makeAlertDialog(this,
            R.string.recurring_edit_child_title,
            R.string.recurring_edit_child_message,
            R.string.recurring_edit_just_this,
            { _, _ -> postEvent() },
            R.string.recurring_edit_this_and_following,
            { _, _ ->
                viewModel.setPromoteToParent(true)
                postEvent()
            },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    private fun postEvent() {
        // Mentions in the description and hosted-by fields are turned back into markup through the
        // tag map, and both links go through DataUtils.checkForScheme. An existing post is
        // updated; otherwise a new event is created.
        val title = binding.composerTitle.postTitle.text.toString()
        val description = viewModel.replaceTags(binding.composerText.text.toString())
        val conferenceLink = DataUtils.checkForScheme(binding.composerConferenceLink.conferenceLink.text.toString())
        val hostedBy = viewModel.replaceTags(binding.composerHostedBy.hostedBy.text.toString())
        val ticketingLink = DataUtils.checkForScheme(binding.composerTicketingLink.ticketingLink.text.toString())
        if (viewModel.getPost() != null) {
            viewModel.updateEvent(title, description, conferenceLink, hostedBy, ticketingLink)
        } else {
            viewModel.createEvent(title, description, conferenceLink, hostedBy, ticketingLink)
        }
    }

    override fun validatePost() {
        // The button is enabled only when a raft or chat room is set, the title is not empty, a
        // start date exists and no attachment upload is running. Example: a room event with a
        // title and the default start enables it even without a raft.
        val hasRaft = viewModel.getSelectedRaft() != null || viewModel.getRoom() != null
        val hasTitle = binding.composerTitle.postTitle.text.toString().isNotEmpty()
        val hasStartDate = viewModel.getStartDate() != null
        binding.composerHeader.postButton.isEnabled = hasRaft && hasTitle && hasStartDate &&
                !uploadingAttachments
        updatePostButtonState(binding.composerHeader)
    }

    override fun updateRaft(raft: Raft?) {
        // The base stores the raft; the selector is then redrawn and the post button checked
        // again.
        super.updateRaft(raft)
        binding.composerRaftSelector.setRaft(raft)
        validatePost()
    }

    private fun setUserTagging(binding: ActivityEventComposerBinding) {
        // One paging listener shared by the description and hosted-by suggestion lists
        usersScrollListener = object : EndlessRecyclerViewScrollListener(binding.usersList.layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                viewModel.loadMoreUsers(page)
            }
        }
        // Existing scroll listeners are cleared first, so calling this again does not stack paging
        // listeners on either list.
        binding.usersList.clearOnScrollListeners()
        binding.usersList.addOnScrollListener(usersScrollListener!!)
        binding.composerHostedBy.usersList.clearOnScrollListeners()
        binding.composerHostedBy.usersList.addOnScrollListener(usersScrollListener!!)

        // The activity is both the query receiver and the visibility manager for both fields, so
        // every callback relies on searchForDescription to tell the fields apart.
        binding.composerText.setTokenizer(WordTokenizer(tokenizerConfig))
        binding.composerText.setQueryTokenReceiver(this)
        binding.composerText.setSuggestionsVisibilityManager(this)

        binding.composerHostedBy.hostedBy.setTokenizer(WordTokenizer(tokenizerConfig))
        binding.composerHostedBy.hostedBy.setQueryTokenReceiver(this)
        binding.composerHostedBy.hostedBy.setSuggestionsVisibilityManager(this)
    }

    override fun onQueryReceived(queryToken: QueryToken): MutableList<String> {
        // Only '@' tokens with keywords start a search. The adapter is dropped, both lists scroll
        // to the top and paging resets, so the results of the previous query are not appended. The
        // returned list is always empty; results arrive later in onSearchUsersSuccess.
        if (queryToken.explicitChar == '@') {
            if (queryToken.keywords.isNotEmpty()) {
                usersAdapter = null
                binding.usersList.layoutManager?.scrollToPosition(0)
                binding.composerHostedBy.usersList.layoutManager?.scrollToPosition(0)
                usersScrollListener?.resetState()
                viewModel.searchUsers(profile.activeCommunity.pk, queryToken.keywords)
            }
        }
        return arrayListOf()
    }

    override fun displaySuggestions(display: Boolean) {
        // Showing affects only the active field's list. Hiding always affects both lists.
        if (display) {
            if (searchForDescription) {
                binding.usersList.visibility = View.VISIBLE
            } else {
                binding.composerHostedBy.usersList.visibility = View.VISIBLE
            }
        } else {
            binding.usersList.visibility = View.GONE
            binding.composerHostedBy.usersList.visibility = View.GONE
        }
    }

    override fun isDisplayingSuggestions(): Boolean {
        // True if either list is visible.
        return binding.usersList.visibility == View.VISIBLE ||
                binding.composerHostedBy.usersList.visibility == View.VISIBLE
    }

    override fun onReceiveSuggestionsResult(result: SuggestionsResult, bucket: String) {
        // Only the count is used, to show or hide the list; the entries shown come from the user
        // search.
        val suggestions = result.suggestions
        displaySuggestions(suggestions.size > 0)
    }

    override fun onSearchUsersSuccess(users: List<Profile>) {
        // A page after the first is appended to the existing adapter. The first result creates an
        // adapter and attaches it to the list of whichever field is active.
        if (usersAdapter != null) {
            usersAdapter!!.addUsers(users)
        } else {
            usersAdapter = TagProfilesAdapter(this, users)
            if (searchForDescription) {
                binding.usersList.adapter = usersAdapter
            } else {
                binding.composerHostedBy.usersList.adapter = usersAdapter
            }
        }
        if (searchForDescription) {
            binding.usersList.visibility = View.VISIBLE
        } else {
            binding.composerHostedBy.usersList.visibility = View.VISIBLE
        }
    }

    @Subscribe
    fun onTagUser(event: TagUserEvent) {
        val profile = event.profile
        if (searchForDescription) {
            binding.composerText.insertMention(profile)
        } else {
            binding.composerHostedBy.hostedBy.insertMention(profile)
        }
        addUserTag(profile)
    }

    private fun addUserTag(profile: Profile) {
        // Maps the display name to markup. Example: a profile named Host with pk 42 is stored as
        // "[[Host]]<<42>>". A second profile with the same name replaces the earlier entry. The
        // active list then gets an empty adapter and takes focus.
        viewModel.getTags()[profile.name] = "[[${profile.name}]]<<${profile.pk}>>"
        displaySuggestions(false)
        if (searchForDescription) {
            binding.usersList.swapAdapter(TagProfilesAdapter(this, mutableListOf()), true)
            binding.usersList.requestFocus()
        } else {
            binding.composerHostedBy.usersList.swapAdapter(
                TagProfilesAdapter(this, mutableListOf()),
                true
            )
            binding.composerHostedBy.usersList.requestFocus()
        }
    }

}
