/*
 * A screen for composing a new task list item or editing an existing one, built on
 * ListItemComposerActivity and its shared viewModel. onCreate inflates the binding, wires every
 * control in setupUi, then collects composerState while started and watches loadingState.
 * setListItemContentForEdit copies a saved item into the form and mirrors which optional sections
 * are open into the viewModel flags that the add-more sheet reads. Deadline date and time live in
 * viewModel.taskDeadline as a Calendar that the pickers change in place; the reminder choice is an
 * integer code in viewModel.taskReminderOption. onAddClicked reads every field, turns blanks into
 * nulls, formats the deadline and reminder as UTC timestamps and passes one CreateListItemBody to
 * viewModel.processItem.
 */
package com.dorralia.raftr.composer

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import com.dorralia.raftr.R
import com.dorralia.raftr.api.entities.ListItem
import com.dorralia.raftr.api.entities.Location
import com.dorralia.raftr.api.entities.body.CreateListItemBody
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.composer.list.AddMoreFieldsBottomSheetFragment
import com.dorralia.raftr.composer.list.DeadlineReminderBottomSheetFragment
import com.dorralia.raftr.databinding.ActivityAddTaskBinding
import com.dorralia.raftr.events.raftinfo.RaftLocationSelectedEvent
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.loadUsingSharp
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Supplies the task layout and the task-specific overrides of ListItemComposerActivity; the
 * visible sections and the deadline state are kept in the shared viewModel, while the field
 * contents live in the views.
 */
class AddTaskComposerActivity : ListItemComposerActivity() {

    companion object {
        /**
         * Used only to work out the characters-left counter under the name field, e.g. a
         * 30-character name shows 50.
         */
        private const val ITEM_MAX_LENGTH = 80
    }

    private lateinit var binding: ActivityAddTaskBinding
    /**
     * The name field gets two watchers: the inherited nameTextWatcher reruns validateItem, and
     * this one only refreshes the counter.
     */
    private val itemTextWatcher = AfterTextWatcher()

    /**
     * Fixed to Locale.US with no time zone set, so labels use the device zone with English month
     * names, e.g. "March 5" and "3:07PM".
     */
    private val dateFormatter = SimpleDateFormat("MMMM d", Locale.US)
    private val timeFormatter = SimpleDateFormat("h:mma", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding has to exist before setupUi, which reaches into it on every line.
        binding = ActivityAddTaskBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUi()
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the activity stops and restarts it at
            // the next start, so handleComposerState only runs while the screen is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.composerState.collect { handleComposerState(it) } }
        }
        observeLoadingState()
        checkEditItem()
    }

    /**
     * Switches the header to edit wording and fills each form field the item has a value for,
     * opening its section and setting the matching viewModel flag so that the add-more sheet and
     * button treat it as open.
     */
    override fun setListItemContentForEdit(item: ListItem) {
        binding.composerHeader.title.text = getString(R.string.edit_task)
        binding.composerHeader.postButton.text = getString(R.string.done)

        if ((item.image != null) || (item.video != null)) {
            // An image wins over a video; for a video only its thumbnail URL is used, and that may
            // be null, in which case mediaUri keeps its old value but the preview container is
            // still shown.
            val imageUrl =
                if (item.image != null) item.image!!.url
                else item.video!!.thumbnail?.url

            imageUrl?.let { viewModel.mediaUri = Uri.parse(it) }
            with(binding.itemImage) {
                imagePreviewContainer.visibility = View.VISIBLE
                imageUrl.loadUsingSharp(
                    imagePreview,
                    R.dimen.sharp_feed_raft_image,
                    this@AddTaskComposerActivity
                )
            }
        }

        binding.itemName.setText(item.title)

        val taskDeadlineValue = item.taskDeadline
        if (!taskDeadlineValue.isNullOrEmpty()) {
            // Has to run before the next line, because it writes item.reminderOption, which is
            // then copied into the viewModel and shown.
            calculateReminderOption(item)
            viewModel.taskReminderOption = item.reminderOption
            binding.deadlineSwitch.isChecked = true
            binding.deadlineOptions.visibility = View.VISIBLE

            val calendar = Calendar.getInstance()
            // deadlineDateUTC is an instant, and the Calendar from getInstance is in the device
            // zone, so the date and time labels show local wall-clock values.
            calendar.time = item.deadlineDateUTC
            setDeadlineDate(calendar)
            setDeadlineTime(calendar)

            updateReminderView(item.reminderOption)
        }

        if (!item.url.isNullOrEmpty()) binding.itemLink.setText(item.url)

        if (!item.description.isNullOrEmpty()) binding.itemNotes.setText(item.description)

        // Either an email or a phone alone is enough to open the contact section; setting the flag
        // twice does no harm.
        with(binding.contactInfo) {
            if (!item.email.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isContactInfoVisible = true
                email.setText(item.email)
            }
            if (!item.phone.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isContactInfoVisible = true
                // setupUi registered the phone field as the picker's carrier number field, so this
                // call is what fills that field.
                countryPicker.setFullNumber(item.phone)
            }
        }

        with(binding.titleDepartment) {
            if (!item.personTitle.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isTitleDepartmentVisible = true
                title.setText(item.personTitle)
            }
            if (!item.department.isNullOrEmpty()) {
                root.visibility = View.VISIBLE
                viewModel.isTitleDepartmentVisible = true
                department.setText(item.department)
            }
        }

        if (item.socialMedia != null) {
            with(binding.socialLinks) {
                setSocialLinksEditText(root, facebook, item.socialMedia!!.facebook)
                setSocialLinksEditText(root, instagram, item.socialMedia!!.instagram)
                setSocialLinksEditText(root, linkedin, item.socialMedia!!.linkedin)
                setSocialLinksEditText(root, snapchat, item.socialMedia!!.snapchat)
                setSocialLinksEditText(root, twitter, item.socialMedia!!.twitter)
                setSocialLinksEditText(root, youtube, item.socialMedia!!.youtube)
                setSocialLinksEditText(root, discord, item.socialMedia!!.discord)
                setSocialLinksEditText(root, tiktok, item.socialMedia!!.tiktok)
            }
        }

        if (item.address != null) {
            with(binding.address) {
                // The name falls back from the item's addressTitle to the address's own name and
                // then to an empty string, and it is written even if the section stays hidden.
                val locationName = item.addressTitle ?: item.address!!.name ?: ""
                this.locationName.setText(locationName)
                if (!item.address!!.address.isNullOrEmpty()) {
                    root.visibility = View.VISIBLE
                    viewModel.isAddressVisible = true
                    location.setText(item.address!!.address)
                }
                // Stored even when the street address is blank, so its googlePlaceId is still sent
                // by onAddClicked.
                viewModel.itemLocation = item.address
            }
        }
        // Run after all flags above are set, so the add-more button hides only if every section
        // ended up open.
        validateAddMoreFields()

        // Only the edit path shows the delete button; its click is wired in setupUi.
        binding.deleteButton.visibility = View.VISIBLE
    }

    /**
     * Turns the gap between the item's deadline and its reminder into a reminder code written on
     * the item; with no reminder date it returns early and leaves the item's code as it was.
     */
    private fun calculateReminderOption(item: ListItem) {
        if (TextUtils.isEmpty(item.taskReminderDate)) { return }

        val deadlineMillis = item.deadlineDateUTC.time
        val reminderMillis = item.reminderDateUTC.time

        // A reminder later than the deadline gives a negative gap, which still satisfies hours <=
        // 1 and maps to code 1.
        val diffInMillis = deadlineMillis - reminderMillis
        val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
        val days = TimeUnit.MILLISECONDS.toDays(diffInMillis)

        // The gap is truncated to whole hours and days before comparing, so these codes come out:
        // up to 1h gives 1, up to 24h gives 2, up to 48h gives 3, up to 7 days gives 4, anything
        // longer gives 5. Example: a deadline 36h after the reminder gives hours = 36, so option
        // 3.
        if (hours <= 1) {
            item.reminderOption = 1
        } else if (hours <= 24) {
            item.reminderOption = 2
        } else if (hours <= 48) {
            item.reminderOption = 3
        } else if (days <= 7) {
            item.reminderOption = 4
        } else {
            item.reminderOption = 5
        }
    }

    /**
     * Shows the label for a reminder code in reminderDays; the four click handlers below write the
     * same labels directly.
     */
    private fun updateReminderView(reminderOption: Int) {
        // Only codes 0, 1, 2 and 3 have a label; any other code sets a null text and blanks the
        // reminder line.
        val reminderString = when (reminderOption) {
            0 -> getString(R.string.no_reminder)
            1 -> getString(R.string.one_hour_before)
            2 -> getString(R.string.one_day_before)
            3 -> getString(R.string.two_days_before)
            else -> null
        }

        binding.reminderDays.text = reminderString
    }

    /**
     * The post button is enabled when the name has text and, while the deadline switch is on, the
     * date label has text too. setupUi always writes a formatted date, so in practice the name is
     * the deciding field.
     */
    override fun validateItem() {
        var isValid: Boolean

        if (binding.deadlineSwitch.isChecked) {
            isValid = (binding.itemName.text.toString().isNotEmpty())
                    && (binding.deadlineDate.text.toString().isNotEmpty())
        } else {
            isValid = (binding.itemName.text.toString().isNotEmpty())
        }

        binding.composerHeader.postButton.isEnabled = isValid

        binding.composerHeader.updatePostButtonState()
    }

    /**
     * Hides the add-more button only when all four sections are open; with three open, e.g.
     * address still hidden, it stays visible.
     */
    override fun validateAddMoreFields() {
        val containerLayoutVisibilityFlag =
            if (viewModel.isContactInfoVisible && viewModel.isSocialProfilesVisible
                && viewModel.isAddressVisible && viewModel.isTitleDepartmentVisible) View.GONE
            else View.VISIBLE

        binding.addMoreFields.visibility = containerLayoutVisibilityFlag
    }

    /**
     * A LiveData observer bound to this activity's lifecycle; only Loading and OnIdle change the
     * overlay, and any other state leaves it as it is.
     */
    override fun observeLoadingState() {
        viewModel.loadingState.observe(this) { loadingState ->
            when(loadingState) {
                is LoadingState.Loading -> showLoading()
                is LoadingState.OnIdle -> hideLoading()
                else -> {}
            }
        }
    }

    override fun hideLoading() {
        binding.loadingView.root.visibility = View.GONE
    }

    override fun showLoading() {
        binding.loadingView.root.visibility = View.VISIBLE
    }

    override fun updateImagePreview() {
        // A Uri with no scheme is treated as a local file, so its path string goes to Glide;
        // otherwise the Uri itself is loaded. A null mediaUri hides only the preview image and
        // leaves the container as it is.
        viewModel.mediaUri?.let { uri ->
            with(binding.itemImage) {
                imagePreviewContainer.visibility = View.VISIBLE
                imagePreview.visibility = View.VISIBLE
                Glide.with(this@AddTaskComposerActivity)
                    .load(if (uri.scheme == null) uri.path else uri)
                    .into(imagePreview)
            }

        } ?: run {
            binding.itemImage.imagePreview.visibility = View.GONE
        }
    }

    /**
     * Gives a field the primary highlight color and resets its cursor color through ThemeUtils.
     */
    private fun applyEditTextPrimaryTheme(editText: EditText) {
        ThemeUtils.setEditTextHighlightColor(editText, ColorHelper.getPrimaryColor())
        ThemeUtils.resetEditTextCursorColor(this, editText)
    }

    //region Setup UI Elements
    private fun setupUi() {
        applyEditTextPrimaryTheme(binding.itemName)
        applyEditTextPrimaryTheme(binding.itemNotes)
        applyEditTextPrimaryTheme(binding.itemLink)
        applyEditTextPrimaryTheme(binding.contactInfo.email)
        applyEditTextPrimaryTheme(binding.contactInfo.phone)
        applyEditTextPrimaryTheme(binding.titleDepartment.title)
        applyEditTextPrimaryTheme(binding.titleDepartment.department)
        applyEditTextPrimaryTheme(binding.socialLinks.facebook)
        applyEditTextPrimaryTheme(binding.socialLinks.instagram)
        applyEditTextPrimaryTheme(binding.socialLinks.linkedin)
        applyEditTextPrimaryTheme(binding.socialLinks.snapchat)
        applyEditTextPrimaryTheme(binding.socialLinks.twitter)
        applyEditTextPrimaryTheme(binding.socialLinks.youtube)
        applyEditTextPrimaryTheme(binding.socialLinks.tiktok)
        applyEditTextPrimaryTheme(binding.socialLinks.discord)
        applyEditTextPrimaryTheme(binding.address.locationName)
        applyEditTextPrimaryTheme(binding.address.location)
        applyEditTextPrimaryTheme(binding.deadlineDate)
        applyEditTextPrimaryTheme(binding.deadlineTime)

        ThemeUtils.setSwitchTint(binding.deadlineSwitch, ColorHelper.getPrimaryColor())

        binding.composerHeader.apply {
            closeButton.setOnClickListener { onCloseClicked() }
            title.text = getString(R.string.add_task)
            postButton.text = getString(R.string.add)
            postButton.setOnClickListener { onAddClicked() }
        }

        binding.itemImage.root.setOnClickListener { showGalleryOptions() }

        // Validation reruns on every change to the name text.
        nameTextWatcher.addEditText(binding.itemName) { validateItem() }

        binding.itemName.setOnFocusChangeListener { view, hasFocus ->
            run {
                // The characters-left counter is shown only while the name field has focus.
                binding.titleCharsLeft.visibility = if (hasFocus) View.VISIBLE else View.GONE
            }
        }
        itemTextWatcher.addEditText(binding.itemName) { editable ->
            run {
                // Counts characters in the current text against the limit, e.g. 80 minus 12 shows
                // "12" as "68".
                val leftChars = (ITEM_MAX_LENGTH - editable.toString().length).toString()
                binding.titleCharsLeft.text = leftChars
            }
        }

        // Deadline setup
        binding.deadlineSwitch.setOnCheckedChangeListener { _, isChecked ->
            val deadlineIcon = ContextCompat.getDrawable(this, R.drawable.ic_deadline_solid)
            if (isChecked)
                binding.deadlineLabel.tintLabelResource(deadlineIcon, R.color.black)
            else
                binding.deadlineLabel.tintLabelResource(deadlineIcon, R.color.grey)

            binding.deadlineOptions.visibility = if (isChecked) View.VISIBLE else View.GONE

            if (isChecked) {
                if (viewModel.taskDeadline == null) viewModel.taskDeadline = viewModel.taskDeadlineOrDefault
            } else {
                viewModel.taskDeadline = null
            }

            validateItem()
        }

        // Writes labels from the default deadline even while the switch is off, which is why the
        // date label is never empty for validateItem.
        setDeadlineDate(viewModel.taskDeadlineOrDefault)
        setDeadlineTime(viewModel.taskDeadlineOrDefault)
        // With no movement method or key listener, the date and time fields cannot be typed into;
        // changes come only from the pickers opened by the clickable views over them.
        binding.deadlineDate.movementMethod = null
        binding.deadlineDate.keyListener = null
        binding.deadlineDateClickable.setOnClickListener { onChangeDeadlineDate() }
        binding.deadlineTime.movementMethod = null
        binding.deadlineTime.keyListener = null
        binding.deadlineTimeClickable.setOnClickListener { onChangeDeadlineTime() }
        binding.deadlineReminder.setOnClickListener { onDeadlineReminderClicked() }

        // Links the phone field to the country picker so that fullNumberWithPlus in onAddClicked
        // joins the chosen country code with this field.
        binding.contactInfo.countryPicker.registerCarrierNumberEditText(binding.contactInfo.phone)

        // The location field is read-only too; a tap goes to the inherited onLocationClicked, and
        // a chosen place comes back through onLocationSelected and onLocationCreated.
        binding.address.location.movementMethod = null
        binding.address.location.keyListener = null
        binding.address.locationClickable.setOnClickListener { onLocationClicked() }

        // The add-more icon and text take the primary color.
        val addMoreIcon = ContextCompat.getDrawable(this, R.drawable.ic_add_solid)
        ThemeUtils.tintResource(addMoreIcon, ColorHelper.getPrimaryColor())
        binding.addMoreFields.setCompoundDrawablesWithIntrinsicBounds(addMoreIcon, null, null, null)
        ThemeUtils.setTextColor(binding.addMoreFields, ColorHelper.getPrimaryColor())
        binding.addMoreFields.setOnClickListener { onAddMoreFieldsClicked() }

        // Delete goes straight to the viewModel with no confirmation step in this class.
        binding.deleteButton.setOnClickListener { viewModel.deleteListItem() }
    }

    /**
     * SRC_ATOP paints the given color over the drawable's opaque pixels only; with a null drawable
     * no filter is set and the label's start drawable is cleared.
     */
    private fun TextView.tintLabelResource(drawable: Drawable?, colorResId: Int) {
        drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(this@AddTaskComposerActivity, colorResId),
                BlendModeCompat.SRC_ATOP)
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    /**
     * Builds the reminder sheet from the current reminder code; whether the one-day and two-day
     * choices are offered depends on how far off the deadline is.
     */
    private fun onDeadlineReminderClicked() {
        val isOneHourSelected = viewModel.taskReminderOption == 1
        val isOneDaySelected = viewModel.taskReminderOption == 2
        val isTwoDaysSelected = viewModel.taskReminderOption == 3
        val isNoReminderSelected = viewModel.taskReminderOption == 0
        val deadlineReminderFragment = DeadlineReminderBottomSheetFragment.newInstance(
            showOneHourOption = isOneHourSelected,
            onOneHourClicked = { onOneHourBeforeClicked() },
            showOneDayOption = isOneDayBeforeAvailable(),
            isOneDayOptionSelected = isOneDaySelected,
            onOneDayClicked = { onOneDayBeforeClicked() },
            showTwoDaysOption = isTwoDaysBeforeAvailable(),
            isTwoDaysOptionSelected = isTwoDaysSelected,
            onTwoDaysClicked = { onTwoDaysBeforeClicked() },
            showNoReminderOption = isNoReminderSelected,
            onNoReminderClicked = { onNoReminderClicked() }
        )
        deadlineReminderFragment.show(supportFragmentManager, deadlineReminderFragment.tag)
    }

    /**
     * True only when a deadline is set and at least 24 whole hours away; the gap is truncated, so
     * 23h59m counts as 23 and gives false.
     */
    private fun isOneDayBeforeAvailable(): Boolean {
        viewModel.taskDeadline?.let {
            val today = Calendar.getInstance()
            val deadline = it
            val diffInMillis = deadline.time.time - today.time.time
            val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
            return (hours >= 24)
        }

        return false
    }

    /**
     * The same test with a 48-hour threshold, e.g. 47h30m truncates to 47 and gives false.
     */
    private fun isTwoDaysBeforeAvailable(): Boolean {
        viewModel.taskDeadline?.let {
            val today = Calendar.getInstance()
            val deadline = it
            val diffInMillis = deadline.time.time - today.time.time
            val hours = TimeUnit.MILLISECONDS.toHours(diffInMillis)
            return (hours >= 48)
        }

        return false
    }

    /**
     * Each handler stores the code that updateReminderView maps to the same label: 0 none, 1 one
     * hour, 2 one day, 3 two days.
     */
    private fun onOneHourBeforeClicked() {
        viewModel.taskReminderOption = 1
        binding.reminderDays.text = getString(R.string.one_hour_before)
    }

    private fun onOneDayBeforeClicked() {
        viewModel.taskReminderOption = 2
        binding.reminderDays.text = getString(R.string.one_day_before)
    }

    private fun onTwoDaysBeforeClicked() {
        viewModel.taskReminderOption = 3
        binding.reminderDays.text = getString(R.string.two_days_before)
    }

    private fun onNoReminderClicked() {
        viewModel.taskReminderOption = 0
        binding.reminderDays.text = getString(R.string.no_reminder)
    }

    /**
     * Seeds the date picker from the current or default deadline and, on a pick, changes only
     * year, month and day of that Calendar, leaving the time of day as it was, then stores it and
     * refreshes the label.
     */
    private fun onChangeDeadlineDate() {
        val deadline = viewModel.taskDeadlineOrDefault

        val datePicker = DatePickerDialog.newInstance(
                { _, year, monthOfYear, dayOfMonth ->
                    resources.configuration.apply {
                        setLocale(Locale.US)
                        setLayoutDirection(Locale.US)
                        createConfigurationContext(this)
                    }
                    // The month is read from Calendar.MONTH to seed the picker and written back
                    // the same way, so the two stay on the same base.
                    deadline.set(Calendar.YEAR, year)
                    deadline.set(Calendar.MONTH, monthOfYear)
                    deadline.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    viewModel.taskDeadline = deadline
                    setDeadlineDate(deadline)
                },
                deadline.get(Calendar.YEAR),
                deadline.get(Calendar.MONTH),
                deadline.get(Calendar.DAY_OF_MONTH)
        )
        // minDate keeps days before today from being picked.
        datePicker.minDate = Calendar.getInstance()
        datePicker.setAccentColor(ColorHelper.getBackgroundColor())
        datePicker.show(supportFragmentManager, datePicker.tag)
    }

    /**
     * Changes only hour and minute on the deadline Calendar; seconds and milliseconds stay as they
     * were. The dialog's 24-hour mode follows the device setting, but the label always uses the
     * h:mma format.
     */
    private fun onChangeDeadlineTime() {
        val deadline = viewModel.taskDeadlineOrDefault
        val timePickerDialog = TimePickerDialog.newInstance(
                { _: TimePickerDialog?, hourOfDay: Int,
                  minute: Int, _: Int ->

                    deadline.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    deadline.set(Calendar.MINUTE, minute)
                    viewModel.taskDeadline = deadline
                    setDeadlineTime(deadline)
                },
                deadline.get(Calendar.HOUR_OF_DAY),
                deadline.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(this)
        )
        timePickerDialog.setAccentColor(ColorHelper.getBackgroundColor())
        timePickerDialog.show(supportFragmentManager, timePickerDialog.tag)
    }

    /**
     * Changes only the label; callers that change the deadline store it in the viewModel
     * themselves.
     */
    private fun setDeadlineDate(deadline: Calendar) {
        binding.deadlineDate.setText(dateFormatter.format(deadline.time))
    }

    private fun setDeadlineTime(deadline: Calendar) {
        binding.deadlineTime.setText(timeFormatter.format(deadline.time))
    }

    /**
     * The sheet offers only the sections not yet open; each callback opens its section, sets its
     * flag and rechecks the add-more button.
     */
    private fun onAddMoreFieldsClicked() {
        val addMoreFieldsSheet = AddMoreFieldsBottomSheetFragment.newInstance(
            showAddContactInfoOption = !viewModel.isContactInfoVisible,
            onAddContactInfo = { onAddContactInfo() },
            showAddSocialProfilesOption = !viewModel.isSocialProfilesVisible,
            onAddSocialProfiles = { onAddSocialProfiles() },
            showAddAddressOption = !viewModel.isAddressVisible,
            onAddAddress = { onAddAddress() },
            showAddTitleDepartmentOption = !viewModel.isTitleDepartmentVisible,
            onAddTitleDepartment = { onAddTitleDepartment() }
        )
        addMoreFieldsSheet.show(supportFragmentManager, addMoreFieldsSheet.tag)
    }

    private fun onAddContactInfo() {
        viewModel.isContactInfoVisible = true
        binding.contactInfo.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddSocialProfiles() {
        viewModel.isSocialProfilesVisible = true
        binding.socialLinks.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddAddress() {
        viewModel.isAddressVisible = true
        binding.address.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }

    private fun onAddTitleDepartment() {
        viewModel.isTitleDepartmentVisible = true
        binding.titleDepartment.root.visibility = View.VISIBLE
        validateAddMoreFields()
    }
    //endregion

    @Subscribe
    fun onLocationSelected(event: RaftLocationSelectedEvent) {
        viewModel.getLocation(event.placeId)
    }

    override fun onLocationCreated(location: Location) {
        updateLocation(location)
    }

    /**
     * A name the user already typed is kept, so only an empty name is filled; the address text is
     * always replaced.
     */
    private fun updateLocation(updatedLocation: Location) {
        with(binding.address) {
            if (locationName.text.isNullOrEmpty()) {
                locationName.setText(updatedLocation.name)
            }
            location.setText(updatedLocation.address)
        }
    }

    /**
     * Reads every field into a CreateListItemBody, sending null for blank fields, and hands it to
     * viewModel.processItem.
     */
    private fun onAddClicked() {
        // Timestamps are formatted in the Zulu zone so the literal trailing 'Z' is correct, e.g.
        // 15:00 local time in a zone two hours ahead of UTC is written as 13:00:00.000Z.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        timeFormat.timeZone = TimeZone.getTimeZone("Zulu")

        // Ensure that URL have a scheme (http://, https://, etc...)
        val url = DataUtils.checkForScheme(binding.itemLink.text.toString())

        val listId = viewModel.contentList?.pk
        val title = binding.itemName.text.toString()
        val description =
            if (binding.itemNotes.text.isNullOrEmpty()) null
            else binding.itemNotes.text.toString()
        val finalUrl =
            if (url.isNullOrEmpty()) null
            else url
        // The existing media ids are resent only when no new upload is needed; otherwise both are
        // null.
        val mediaImageId = if (!viewModel.isUploadNeeded) viewModel.currentItem?.image?.pk else null
        val mediaVideoId = if (!viewModel.isUploadNeeded) viewModel.currentItem?.video?.pk else null
        val itemTitle = binding.itemName.text.toString()
        val email =
            if (binding.contactInfo.email.text.isNullOrEmpty()) null
            else binding.contactInfo.email.text.toString()
        // Emptiness is checked on the raw phone field, but the value sent is the picker's full
        // number with the country code.
        val phone =
            if (binding.contactInfo.phone.text.isNullOrEmpty()) null
            else binding.contactInfo.countryPicker.fullNumberWithPlus
        val personTitle =
            if (binding.titleDepartment.title.text.isNullOrEmpty()) null
            else binding.titleDepartment.title.text.toString()
        val department =
            if (binding.titleDepartment.department.text.isNullOrEmpty()) null
            else binding.titleDepartment.department.text.toString()
        val itemType = ListItem.ItemType.ITEM
        val socialMedia = getSocialMediaHandles(binding.socialLinks)
        val googlePlaceId = viewModel.itemLocation?.googlePlaceId
        val addressTitle =
            if (binding.address.locationName.text.isNullOrEmpty()) null
            else binding.address.locationName.text.toString()
        val taskDeadlineValue =
            if (viewModel.taskDeadline == null) null
            else timeFormat.format(viewModel.taskDeadline!!.time)
        val taskReminderDateValue =
            if (viewModel.taskDeadline == null || viewModel.reminderDate == null) null
            else timeFormat.format(viewModel.reminderDate!!.time)

        // Arguments are positional, so their order has to match the CreateListItemBody
        // constructor; title and itemTitle both carry the name field text.
        val item = CreateListItemBody(
            listId, title, description, finalUrl, mediaImageId, mediaVideoId,
            itemTitle, email, phone, personTitle, department,
            itemType, socialMedia, googlePlaceId, addressTitle, true,
            taskDeadlineValue, taskReminderDateValue
        )

        viewModel.processItem(item)
    }
}
