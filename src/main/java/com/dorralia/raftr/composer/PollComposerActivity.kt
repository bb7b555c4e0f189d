/*
 * Runs the screen where a user writes a poll post: it binds the layout, wires the poll option list
 * and the action bar buttons to dialogs whose choices are stored on the shared
 * PostComposerViewModel, and re-runs validatePost after each edit to enable or disable the post
 * button. The adapter holds the options being edited, and areOptionsComplete and
 * arePollOptionsDuplicated copy them into viewModel.pollOptions before reading them. Adding media
 * to an option takes two steps: onAddOptionMedia stores the target option in
 * viewModel.currentPollOption, and addCroppedMediaToPost later consumes it. Posting checks the end
 * date and duplicate options, asks for confirmation and then hands the question, description and
 * any option images to viewModel.createPoll.
 */
package com.dorralia.raftr.composer

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PollOptionsAdapter
import com.dorralia.raftr.api.entities.PollOption
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.api.entities.Profile
import com.dorralia.raftr.api.entities.Raft
import com.dorralia.raftr.api.entities.Topic
import com.dorralia.raftr.base.LoadingState
import com.dorralia.raftr.common.AfterTextWatcher
import com.dorralia.raftr.databinding.ActivityPollComposerBinding
import com.dorralia.raftr.isolatedview.setupPostTopics
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.FileUtils
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import com.dorralia.raftr.views.PollCustomResponseBottomSheetFragment
import com.dorralia.raftr.widgets.PollVisibilityDialog
import com.dorralia.raftr.widgets.ReminderDialog
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Calendar

class PollComposerActivity : ComposerActivity() {

    /**
     * Assigned in onCreate before setupUi runs; any access before that throws, so no listener or
     * override may run earlier.
     */
    private lateinit var binding: ActivityPollComposerBinding

    // region View Models

    override val viewModel: PostComposerViewModel by viewModel()

    // endregion

    // region Watchers

    private val questionTextWatcher = AfterTextWatcher()

    // endregion

    // region Adapters

    private val adapter = PollOptionsAdapter(true)

    // endregion

    // region Setup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflation must come before setupUi, because setupUi reads every view through binding.
        binding = ActivityPollComposerBinding.inflate(layoutInflater)

        setContentView(binding.root)

        setupUi()

        // Collection runs only while the activity is at least STARTED and restarts on each return
        // to that state, so composer state is never handled while the screen is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.composerState.collect { handleComposerState(it) }
            }
        }

        observeLoadingState()
        checkSelectedRaft()
    }

    override fun clearEditTextFocus() {
        binding.composerTitle.postTitle.clearFocus()
        binding.composerText.postText.clearFocus()
    }

    private fun setupUi() {
        setThemeColors(binding.composerActionBar)

        ThemeUtils.setImageTintColor(binding.composerAuthor.postAsBackground, ColorHelper.backgroundColor)
        ThemeUtils.setSwitchTint(binding.composerPoll.allowCustomSwitch, ColorHelper.primaryColor)

        binding.composerHeader.title.text = getString(R.string.create_poll)

        // The post-as selector and its dialog appear only when the profile has at least one alias
        // user; a null list counts as empty.
        if (!profile.aliasUsers.isNullOrEmpty()) {
            setPostAsView()
            showPostAsDialog()
        }

        setUserInformation(profile)

        binding.composerTitle.postTitle.apply {
            hint = getString(R.string.what_is_your_question)
        }

        binding.composerText.apply {
            postText.apply {
                hint = getString(R.string.give_this_poll_a_description)
            }

            textRequired.visibility = View.GONE
        }

        // Re-validates on every change to the question text, because an empty question keeps the
        // post button disabled.
        questionTextWatcher.addEditText(binding.composerTitle.postTitle) {
            validatePost()
        }

        binding.composerAttachments.attachmentsList.adapter = attachmentsAdapter

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)

        ContextCompat.getDrawable(this, R.drawable.courses_divider)?.let {
            dividerItemDecoration.setDrawable(it)
        }

        binding.composerPoll.let {
            it.pollOptionsList.addItemDecoration(dividerItemDecoration)
            it.pollOptionsList.adapter = adapter

            // Removing, editing or adding media to an option all lead back to validation; removal
            // also rechecks the ten-option limit.
            adapter.callbackOptionRemoved = {
                onPollOptionRemoved()
            }

            adapter.callbackAddMedia = {
                onAddOptionMedia(it)
            }

            adapter.callbackOptionChanged = {
                validatePost()
            }

            it.allowCustomSwitch.setOnCheckedChangeListener { _, isChecked ->
                hideRestingActionBar()

                // Each time the switch is turned on, the review mode is reset to "with review",
                // even if "without review" was picked earlier.
                viewModel.allowCustomOptions = isChecked
                it.allowCustomValue.visibility = if (isChecked) View.VISIBLE else View.GONE

                if (isChecked) {
                    // Do with options review by default
                    setWithOptionReview()
                }

                // The limit check runs after the flag changes, so the custom slot is counted in
                // the new state.
                checkPollOptionsLimit()
            }

            it.allowCustomValue.setOnClickListener {
                showReviewOptionsDialog()
            }

            it.addOptionButton.setOnClickListener {
                addPollOption()
            }
        }

        binding.composerRaftSelector.selectedRaftButton.setOnClickListener {
            openRaftSelection()
        }

        binding.composerTopics.root.setOnClickListener {
            showPostTopicsDialog(viewModel.topics ?: listOf())
        }

        binding.composerCrossPosted.crossPostRafts.setOnClickListener {
            showCrossPostRaftsDialog()
        }

        binding.composerHeader.closeButton.setOnClickListener {
            finish()
        }

        binding.composerHeader.postButton.setOnClickListener {
            onPostButtonClicked()
        }

        binding.composerActionBar.let {
            // The poll composer shows reminder, end date and voter visibility buttons in both
            // action bars and hides the media and GIF buttons; each button and its resting twin
            // open the same dialog.
            it.reminderButton.visibility = View.VISIBLE // Polls DO have reminders
            it.restingReminderButton.visibility = View.VISIBLE
            it.endDateButton.visibility = View.VISIBLE
            it.restingEndDateButton.visibility = View.VISIBLE
            it.visibilityButton.visibility = View.VISIBLE
            it.restingVisibilityButton.visibility = View.VISIBLE

            it.mediaButton.visibility = View.GONE
            it.restingMediaButton.visibility = View.GONE
            it.gifButton.visibility = View.GONE
            it.restingGifButton.visibility = View.GONE

            it.reminderButton.setOnClickListener {
                showPollReminderDialog()
            }

            it.restingReminderButton.setOnClickListener {
                showPollReminderDialog()
            }

            it.endDateButton.setOnClickListener {
                showPollEndDateDialog()
            }

            it.restingEndDateButton.setOnClickListener {
                showPollEndDateDialog()
            }

            it.visibilityButton.setOnClickListener {
                showVoterVisibilityDialog()
            }

            it.restingVisibilityButton.setOnClickListener {
                showVoterVisibilityDialog()
            }

            it.topicsButton.setOnClickListener {
                showPostTopicsDialog(viewModel.topics ?: listOf())
            }

            it.restingTopicsButton.setOnClickListener {
                showPostTopicsDialog(viewModel.topics ?: listOf())
            }

            it.attachmentButton.setOnClickListener {
                onAttachmentClicked()
            }

            it.restingAttachmentButton.setOnClickListener {
                onAttachmentClicked()
            }

            it.crossPostButton.setOnClickListener {
                showCrossPostRaftsDialog()
            }

            it.restingCrossPostButton.setOnClickListener {
                showCrossPostRaftsDialog()
            }
        }
    }

    private fun onAddOptionMedia(option: PollOption) {
        hideRestingActionBar()

        // Remembers which option the picked image belongs to; addCroppedMediaToPost reads and
        // clears this.
        viewModel.currentPollOption = option

        showGalleryOptions(false, false)
    }

    override fun addCroppedMediaToPost(mediaUri: Uri) {
        // If no option is pending, the safe call drops the image, but images are still made
        // mandatory below.
        viewModel.currentPollOption?.media = mediaUri

        // Runs while currentPollOption is still set; the clear on the next line keeps a later crop
        // from attaching to the same option.
        validatePost()

        viewModel.currentPollOption = null

        // The full refresh redraws every row so the rows show the new mandatory-image setting.
        adapter.setImageMandatory(true) // Poll has images now, force all the rest to have one
        adapter.notifyDataSetChanged()
    }

    private fun addPollOption() {
        hideRestingActionBar()

        adapter.addNewItem()

        checkPollOptionsLimit()
        validatePost()
    }

    private fun onPollOptionRemoved() {
        checkPollOptionsLimit()
        validatePost()
    }

    private fun checkPollOptionsLimit(){
        // The custom response slot counts as one option toward the limit of ten. Example: 9
        // options with the switch on gives 10, so the add button hides; 9 with the switch off
        // gives 9, so it stays visible.
        val optionCount = adapter.itemCount + if (binding.composerPoll.allowCustomSwitch.isChecked) 1 else 0

        binding.composerPoll.addOptionButton.visibility =
            if (optionCount < 10)
                View.VISIBLE
            else
                View.GONE

        // The custom section is hidden at the limit only while the switch is off. In addPollOption
        // and onPollOptionRemoved, validatePost runs after this and sets the section's visibility
        // again from option completeness.
        if (!binding.composerPoll.allowCustomSwitch.isChecked) {
            binding.composerPoll.customOptionsSection.visibility =
                if (optionCount >= 10)
                    View.GONE
                else
                    View.VISIBLE
        }
    }

    private fun showReviewOptionsDialog() {
        // The sheet gets the current review flag and the two setters as callbacks, so the user's
        // choice updates both the view model and the label text.
        val dialog = PollCustomResponseBottomSheetFragment.newInstance(
            viewModel.approveCustomOption,
            ::setWithOptionReview,
            ::setWithoutOptionReview
        )

        dialog.show(supportFragmentManager, dialog.tag)
    }

    private fun setWithoutOptionReview() {
        viewModel.approveCustomOption = false

        binding.composerPoll.allowCustomValue.setText(R.string.allow_without_my_review)
    }

    private fun setWithOptionReview() {
        viewModel.approveCustomOption = true

        binding.composerPoll.allowCustomValue.setText(R.string.allow_with_my_review)
    }

    private fun showVoterVisibilityDialog() {
        hideRestingActionBar()

        // The dialog opens on the current value, and the listener writes the new value before
        // refreshing the icon.
        val visibilityDialog = PollVisibilityDialog.newInstance(viewModel.pollVoterVisibility)

        visibilityDialog.setListener(object : PollVisibilityDialog.ReminderListener {
            override fun onReminderSelected(option: Int) {
                viewModel.pollVoterVisibility = option
                updatePollVoterVisibilityIcon(binding.composerActionBar)
            }
        })

        visibilityDialog.show(supportFragmentManager, visibilityDialog.tag)
    }

    private fun showPollEndDateDialog() {
        hideRestingActionBar()

        val calendar = viewModel.pollEndDate

        val datePickerDialogFragment = DatePickerDialog.newInstance(
            { _, year, monthOfYear, dayOfMonth ->
                calendar.set(year, monthOfYear, dayOfMonth)

                // The time picker opens only after a date is picked, starting from the stored hour
                // and minute; the false argument selects 12-hour mode.
                val timePicker = TimePickerDialog.newInstance(
                    { _, hourOfDay, minute, _ ->
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        calendar.set(Calendar.MINUTE, minute)
                        // Seconds and milliseconds are zeroed so the end time falls on the exact
                        // minute chosen.
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)

                        // Only a time later than now is stored and shown on the icon; otherwise an
                        // error dialog appears and the picked time is not assigned.
                        if (isValidDate(calendar)) {
                            viewModel.pollEndDate = calendar

                            updatePollEndDateIcon(binding.composerActionBar)
                        }
                    },
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    false
                )

                timePicker.setAccentColor(ColorHelper.backgroundColor)

                timePicker.show(supportFragmentManager, "time dialog")
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        )

        datePickerDialogFragment.setAccentColor(ColorHelper.backgroundColor)

        datePickerDialogFragment.show(supportFragmentManager, "date dialog")
    }

    private fun isValidDate(expirationDate: Calendar): Boolean {
        val today = Calendar.getInstance()

        // Compares epoch milliseconds, so a time equal to now is rejected. The error dialog is a
        // side effect, which onPostButtonClicked also relies on.
        return if (expirationDate.time.time > today.time.time) {
            true
        } else {
            showInvalidDateDialog()
            false
        }
    }

    private fun showInvalidDateDialog() {
        ViewUtils.showErrorDialog(this,
            getString(R.string.picked_date_in_the_past)
        )
    }

    private fun showPollReminderDialog() {
        hideRestingActionBar()

        val reminderDialog = ReminderDialog.newInstance(viewModel.pollReminderOption)

        reminderDialog.setListener(object : ReminderDialog.ReminderListener {
            override fun onReminderSelected(option: Int) {
                viewModel.pollReminderOption = option
                updatePollReminderIcon(binding.composerActionBar)
            }
        })

        reminderDialog.show(supportFragmentManager, reminderDialog.tag)
    }

    // endregion

    // region UI Updates

    override fun updateImagePreview() {
    }

    override fun hideRestingActionBar() {
        hideRestingActionBar(binding.composerActionBar)
    }

    override fun validatePost() {
        // The button is enabled only when a raft is chosen, the question is non-empty, no
        // attachment is uploading and every option is complete. Example: raft set and question
        // "Lunch?" but one option blank gives a disabled button.
        val raftSelected = viewModel.selectedRaft != null
        val titleLength = binding.composerTitle.postTitle.text.toString().length

        val pollReady = areOptionsComplete()

        binding.composerHeader.postButton.isEnabled = raftSelected &&
                titleLength > 0 &&
                !uploadingAttachments &&
                pollReady

        updatePostButtonState(binding.composerHeader)

        // The custom response section appears only once all options are complete.
        binding.composerPoll.customOptionsSection.visibility = if (pollReady) View.VISIBLE else View.GONE
    }

    private fun areOptionsComplete(): Boolean {
        // Refreshing the view model's options here keeps them current for later checks. An empty
        // list passes, since the loop never runs.
        viewModel.pollOptions = adapter.getPollOptions()

        val pollContainsImages = viewModel.pollContainsImages()

        viewModel.pollOptions.forEach {
            if (it.text.isNullOrEmpty()) {
                return false
            }

            // Images are all or none: once the view model reports that any option has an image, an
            // option without one makes the poll incomplete.
            if (pollContainsImages && it.media == null) {
                return false
            }
        }

        return true
    }

    override fun setPostContentForEdit(post: Post) {
    }

    /**
     * Only the Loading and OnIdle states change the overlay; any other state leaves it as it is.
     */
    override fun observeLoadingState() {
        viewModel.loadingState.observe(this) {
            when (it) {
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
        super.onCrossPostRaftSelected(rafts)

        setRafts(binding.composerCrossPosted, rafts)
        updateCrossPostIcon(binding.composerActionBar, rafts)
    }

    override fun updateActionBarAttachments() {
        updateAttachmentIcon(
            binding.composerActionBar,
            viewModel.attachments,
            viewModel.attachmentsToUpload
        )
    }

    override fun showAttachmentsInComposer() {
        binding.composerAttachments.attachmentsList.visibility = View.VISIBLE
    }

    override fun setUserInformation(profile: Profile) {
        setProfileInformation(binding.composerAuthor, profile)
    }

    override fun setPostAsView() {
        setPostAs(binding.composerAuthor)

        binding.composerAuthor.userName.setOnClickListener {
            showPostAsDialog()
        }
    }

    override fun disablePostAsView() {
        removePostAsView(binding.composerAuthor)
    }

    override fun onTopicsSelected(topics: List<Topic>) {
        super.onTopicsSelected(topics)

        setupPostTopics(binding.composerTopics, topics)

        updateTopicIcon(binding.composerActionBar, topics)
    }

    // endregion

    // region Create Poll

    override fun onPostButtonClicked() {
        // The checks run in order (end date still in the future, then no duplicates), and each
        // failure shows its own error dialog and stops before confirmation; the end date can pass
        // while the user is composing.
        if (!isValidDate(viewModel.pollEndDate)) {
            return
        }

        if (arePollOptionsDuplicated()) {
            return
        }

        showConfirmPostPollDialog()
    }

    private fun arePollOptionsDuplicated(): Boolean {
        viewModel.pollOptions = adapter.getPollOptions()

        // Compares every ordered pair, so each pair is checked twice, and returns at the first
        // match so only one dialog appears. The trim strips spaces and control characters but
        // keeps case: " Yes" matches "Yes", while "yes" does not. Two null texts count as equal.
        viewModel.pollOptions.forEachIndexed { index, pollOption ->
            viewModel.pollOptions.forEachIndexed { secondIndex, secondPollOption ->
                if (index != secondIndex) {
                    val pollTrimmed = pollOption.text?.trim { it <= ' ' }
                    val secondPollTrimmed = secondPollOption.text?.trim { it <= ' ' }

                    if (pollTrimmed == secondPollTrimmed) {
                        showDuplicatedOptionsDialog()

                        return true
                    }
                }
            }
        }

        return false
    }

    private fun showDuplicatedOptionsDialog() {
        ViewUtils.showErrorDialog(this,
            getString(R.string.poll_option_duplicated_text)
        )
    }

    private fun showConfirmPostPollDialog() {

        // The poll is created only from the positive button; cancel just dismisses.
        ViewUtils.makeAlertDialog(this,
            R.string.ready_to_post,
            R.string.polls_not_editable,
            R.string.yes_post,
            { _, _ -> createPoll() },
            R.string.cancel,
            { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    private fun createPoll() {
        val pollQuestion = binding.composerTitle.postTitle.text.toString()
        val postDescription = binding.composerText.postText.text.toString()
        val pollOptionMedias = mutableListOf<MultipartBody.Part>()

        // Builds one image part per option, in the same order as viewModel.pollOptions, which
        // arePollOptionsDuplicated refreshed just before confirmation. Without images the list
        // stays empty.
        if (viewModel.pollContainsImages()) {
            for (i in viewModel.pollOptions) {
                pollOptionMedias.add(FileUtils.getImageFromMemory(this, i.media))
            }
        }

        viewModel.createPoll(pollQuestion, postDescription, pollOptionMedias)
    }

    // endregion

    // region Abstract Methods

    override fun updateRaft(raft: Raft?) {
        // The base class handles the raft first; the selector view is then updated and validation
        // re-runs, since a chosen raft is required to post.
        super.updateRaft(raft)

        setRaft(binding.composerRaftSelector, raft)

        validatePost()
    }

    // endregion
}
