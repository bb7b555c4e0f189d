/*
 * Bottom-sheet composer for a poll with a question, a list of options and an expiration. Edits to
 * the question or any option run validatePoll, which enables the share button only while the poll
 * is complete. It also shows the add-option button only while the list has fewer than 10 options.
 * The host picks the expiration and reminder through CreatePollListener and reports back through
 * updateExpirationView and updateReminderView. Sharing checks for duplicate options and a future
 * expiration, asks for confirmation, then passes the poll to the listener and closes.
 */
package com.dorralia.raftr.widgets

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.PollOptionsAdapter
import com.dorralia.raftr.api.entities.PollOption
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.composer.hideRestingActionBar
import com.dorralia.raftr.composer.setProfileInformation
import com.dorralia.raftr.databinding.FragmentCreatePollDialogBinding
import com.dorralia.raftr.utils.BusProvider
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.ThemeUtils
import com.dorralia.raftr.utils.ViewUtils
import java.util.Calendar

/**
 * Host code must call setListener before the user acts, or the picker and submit callbacks do
 * nothing.
 */
class CreatePollDialog : BaseBottomSheetDialogFragment() {

    /**
     * Stays null until setListener; every call goes through ?. so a missing listener turns clicks
     * into no-ops.
     */
    private var listener: CreatePollListener? = null
    private lateinit var binding: FragmentCreatePollDialogBinding
    private lateinit var pollAdapter: PollOptionsAdapter
    /**
     * Set only by updateExpirationView; while null, getExpirationDate supplies a default.
     */
    private var expirationDate: Calendar? = null

    /**
     * Implemented by the host; onCreatePoll receives the final poll, and the two pick methods ask
     * the host to show its own pickers.
     */
    interface CreatePollListener {
        fun onCreatePoll(
            text: String, description: String?, options: List<PollOption>,
            hasImages: Boolean, allowCustomOptions: Boolean, approveCustomOptions: Boolean
        )

        fun onPickPollExpiration()
        fun onPickPollReminder()
    }

    override fun getViewModel(): BaseViewModel? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.PollDialogStyle)
        // Paired with the unregister in onDestroy so the bus never holds this fragment after it is
        // destroyed.
        BusProvider.register(this)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Built here rather than in setupUi so it exists before onViewCreated wires it to the
        // list. Option edits and removals both re-run validation.
        pollAdapter = PollOptionsAdapter(false)
        pollAdapter.callbackOptionChanged = { validatePoll() }
        pollAdapter.callbackOptionRemoved = { validatePoll() }
        // Opens the sheet fully expanded instead of at its default peek height, so the whole
        // composer is visible at once.
        dialog?.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior
                .from(bottomSheet!!)
                .state = BottomSheetBehavior.STATE_EXPANDED
        }
        binding = FragmentCreatePollDialogBinding.inflate(inflater, container, false)
        return binding.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupUi()
    }

    private fun setupUi() {
        val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val divider = ContextCompat.getDrawable(requireContext(), R.drawable.courses_divider)
        if (divider != null) {
            dividerItemDecoration.setDrawable(divider)
        }
        binding.composerPoll.pollOptionsList.addItemDecoration(dividerItemDecoration)
        binding.composerPoll.pollOptionsList.adapter = pollAdapter

        binding.composerAuthor.setProfileInformation(profile)
        // Starts at the full 200 because the question begins empty; it matches the LengthFilter
        // limit on the next line.
        binding.composerTitle.titleCharsLeft.text = "200"
        binding.composerTitle.postTitle.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
        binding.composerTitle.postTitle.setHint(R.string.what_is_your_question)
        binding.composerTitle.postTitle.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Remaining characters of the 200 allowed for the question
                    binding.composerTitle.titleCharsLeft.text = (200 - (s?.length ?: 0)).toString()
                    validatePoll()
                }
            }
        )
        // The remaining-characters counter shows only while the question has focus.
        binding.composerTitle.postTitle.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                hideRestingActionBar()
                binding.composerTitle.titleCharsLeft.visibility =
                    if (hasFocus) View.VISIBLE else View.GONE
            }
        val customOptionsSection = binding.composerPoll.customOptionsSection

        // Custom options are never offered here, which matches the false flags passed to
        // onCreatePoll.
        customOptionsSection.visibility = View.GONE

        binding.shareButton.setOnClickListener { onShareClicked() }
        binding.closeButton.setOnClickListener { onCloseClicked() }
        binding.composerActionBar.endDateButton.setOnClickListener { onDurationButtonClicked() }
        binding.composerActionBar.restingEndDateButton.setOnClickListener { onDurationButtonClicked() }
        binding.composerActionBar.reminderButton.setOnClickListener { onReminderButtonClicked() }
        binding.composerActionBar.restingReminderButton.setOnClickListener { onReminderButtonClicked() }
        binding.composerPoll.addOptionButton.setOnClickListener { onAddOptionClicked() }

    }

    private fun onAddOptionClicked() {
        hideRestingActionBar()
        pollAdapter.addNewItem()
        pollAdapter.notifyDataSetChanged()
        checkPollOptionsLimit()
    }

    private fun onReminderButtonClicked() {
        hideRestingActionBar()
        listener?.onPickPollReminder()
    }

    private fun onDurationButtonClicked() {
        hideRestingActionBar()
        listener?.onPickPollExpiration()
    }

    private fun hideRestingActionBar() {
        binding.composerActionBar.hideRestingActionBar()
    }

    private fun onCloseClicked() {
        dismiss()
    }

    private fun onShareClicked() {
        // The duplicate check runs first and shows its own error dialog, so at most one error
        // dialog appears per click.
        if (arePollOptionsDuplicated()) return
        // With no picked date, the one-week default is always in the future, so only a user-picked
        // date can fail here.
        if (isValidDate(getExpirationDate())) {
            showConfirmPostPollDialog()
        }
    }

    /**
     * Only recolors the reminder button to show a reminder was chosen; no reminder value is stored
     * in this class.
     */
    fun updateReminderView() {
        ThemeUtils.setImageTintColor(
            binding.composerActionBar.reminderButton,
            ContextCompat.getColor(binding.composerActionBar.root.context, R.color.white)
        )
        ThemeUtils.setBackgroundTintListColor(
            binding.composerActionBar.reminderButton,
            ColorHelper.backgroundColor
        )
    }

    /**
     * Stores the picked date for the share-time check and recolors the end-date button to mark it
     * as set.
     */
    fun updateExpirationView(date: Calendar) {
        this.expirationDate = date
        ThemeUtils.setImageTintColor(
            binding.composerActionBar.endDateButton,
            ContextCompat.getColor(binding.composerActionBar.root.context, R.color.white)
        )
        ThemeUtils.setBackgroundTintListColor(
            binding.composerActionBar.endDateButton,
            ColorHelper.backgroundColor
        )
    }

    fun validatePoll() {
        // Re-evaluated on every question or option edit and on option removal, so the button
        // tracks the current input.
        binding.shareButton.isEnabled = isPollCompleted
        checkPollOptionsLimit()
    }

    private val isPollCompleted: Boolean
        get() {
            // The question must be non-empty; whitespace-only text still counts as filled because
            // isEmpty only checks length.
            if (TextUtils.isEmpty(binding.composerTitle.postTitle.getText().toString())) {
                return false
            }
            val pollContainsImages = pollContainsImages()
            for (pollOption in pollAdapter.getPollOptions()) {
                if (TextUtils.isEmpty(pollOption.text)) {
                    return false
                }
                // Images are all-or-nothing: if any option has media, every option needs it. Three
                // options with one image therefore fail.
                if (pollContainsImages && pollOption.media == null) {
                    return false
                }
            }
            return true
        }

    private fun pollContainsImages(): Boolean {
        for (pollOption in pollAdapter.getPollOptions()) {
            if (pollOption.media != null) {
                return true
            }
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    private fun arePollOptionsDuplicated(): Boolean {
        // Compares every ordered pair, so each pair is checked twice; the first match shows the
        // error and stops.
        for (i in pollAdapter.getPollOptions().indices) {
            val option = pollAdapter.getPollOptions()[i]
            for (j in pollAdapter.getPollOptions().indices) {
                if (i != j) {
                    val compared = pollAdapter.getPollOptions()[j]
                    // Trims characters up to space, including control characters, from both ends,
                    // and compares case-sensitively. " Yes" and "Yes " match; "yes" and "Yes" do
                    // not.
                    if (option.text?.trim { it <= ' ' } == compared.text?.trim { it <= ' ' }) {
                        showDuplicatedOptionsDialog()
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun isValidDate(expirationDate: Calendar): Boolean {
        val nowCalendar = Calendar.getInstance()
        // Compares epoch milliseconds; the date must be strictly later than now.
        if (expirationDate.time.time > nowCalendar.time.time) {
            return true
        }
        showInvalidDateDialog()
        return false
    }

    private fun showConfirmPostPollDialog() {
        // Confirming sends the question with no description, the adapter's options, the image flag
        // and both custom-option flags false, then closes the sheet. Cancel closes only the alert
        // and keeps the draft.
        ViewUtils.makeAlertDialog(
            activity,
            R.string.ready_to_post,
            R.string.polls_not_editable,
            R.string.yes_post,
            { _, _ ->
                listener?.onCreatePoll(
                    binding.composerTitle.postTitle.text.toString(), null, pollAdapter.getPollOptions(),
                    pollContainsImages(), false, false
                )
                dismiss()
            },
            R.string.cancel,
            { dialog: DialogInterface, _ -> dialog.dismiss() }
        ).show()
    }

    fun showDuplicatedOptionsDialog() {
        ViewUtils.showErrorDialog(
            activity,
            getString(R.string.poll_option_duplicated_text)
        )
    }

    private fun showInvalidDateDialog() {
        ViewUtils.showErrorDialog(
            activity,
            getString(R.string.picked_date_in_the_past)
        )
    }

    // Falls back to one week from now when no expiration was picked
    private fun getExpirationDate(): Calendar {
        if (expirationDate != null) {
            return expirationDate!!
        }
        val defaultDate = Calendar.getInstance()
        // Seven days are added to the current time of day, so the default falls exactly one week
        // from the moment of sharing.
        defaultDate.add(Calendar.DAY_OF_YEAR, 7)
        return defaultDate
    }

    fun setListener(listener: CreatePollListener?) {
        this.listener = listener
    }

    private fun checkPollOptionsLimit() {
        // Uses an exact comparison: the button hides only when the adapter holds exactly 10 items
        // and reappears after a removal re-runs validatePoll.
        binding.composerPoll.addOptionButton.visibility =
            if (pollAdapter.getItemCount() != 10) View.VISIBLE else View.GONE
    }

}
