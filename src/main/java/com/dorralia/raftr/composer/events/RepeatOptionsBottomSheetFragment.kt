/*
 * Offers repeat choices for an event that starts at a given moment. For the chosen choice it
 * builds an iCalendar-style rule: a DTSTART line, then a newline, then an RRULE line. It hands
 * that rule and a display label to the caller's callback. newInstance must create the fragment,
 * because it stores the start date in the arguments that onCreateView reads before onViewCreated
 * builds the four preset rows from it. The fifth row opens RepeatEventActivity, and its result
 * comes back through the registered launcher as a custom choice. Every choice ends in
 * onRecurrenceSelected, which reports the choice and closes the sheet.
 */
package com.dorralia.raftr.composer.events

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.RepeatEventActivity
import com.dorralia.raftr.base.BaseBottomSheetDialogFragment
import com.dorralia.raftr.base.BaseViewModel
import com.dorralia.raftr.common.activityResults.ActivityResults
import com.dorralia.raftr.common.extensions.getSerializableCompat
import com.dorralia.raftr.databinding.FragmentRepeatOptionsBottomSheetBinding
import com.dorralia.raftr.utils.DataUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RepeatOptionsBottomSheetFragment : BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentRepeatOptionsBottomSheetBinding
    /**
     * Filled from the arguments in onCreateView and read by every row label and click handler, so
     * those must not run before the view is created.
     */
    private lateinit var eventStartDate: Calendar
    /**
     * Set only by newInstance and not kept in the arguments, so a fragment built any other way
     * (including one recreated by the system) dismisses without reporting a selection.
     */
    private lateinit var callbackRecurrenceSelected: (label: String, recurrence: String) -> Unit

    /**
     * Registered as a property initializer so the launcher exists before the fragment starts, as
     * the result API requires. On success the label is the custom string and the rule is the
     * activity's "recurring_rule" extra, or an empty string if it has none. On failure nothing is
     * reported and the sheet stays open.
     */
    private val customRepeatActivityResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            ActivityResults.checkResult(result) { success: Boolean, data: Intent? ->
                if (success) {
                    onRecurrenceSelected(
                        getString(R.string.custom),
                        data?.getStringExtra("recurring_rule") ?: ""
                    )
                }
            }
        }

    companion object {
        private const val SELECTED = "selected"
        private const val START_DATE = "date"

        /**
         * Shared by every rule's DTSTART. Locale.US keeps the digits ASCII, and no time zone is
         * set, so it writes the default zone's wall time with no trailing Z.
         */
        @SuppressLint("SimpleDateFormat")
        val recurringFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)

        fun newInstance(
            startDate: Calendar,
            selected: String?,
            callbackRecurrenceSelected: (String, String) -> Unit
        ): RepeatOptionsBottomSheetFragment {
            val args = Bundle()
            args.putSerializable(START_DATE, startDate)
            args.putString(SELECTED, selected)
            val fragment = RepeatOptionsBottomSheetFragment()
            fragment.arguments = args
            fragment.callbackRecurrenceSelected = callbackRecurrenceSelected
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRepeatOptionsBottomSheetBinding.inflate(inflater, container, false)

        val args = requireArguments()
        // The cast to a non-null Calendar throws if the start date is missing, so a fragment
        // without newInstance arguments fails here.
        eventStartDate = args.getSerializableCompat<Calendar>(START_DATE, Calendar::class.java) as Calendar

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val selectedOption = args.getString(SELECTED, "")

        // Device-locale month and day, used both for the yearly row's text and for the label that
        // row reports.
        @SuppressLint("SimpleDateFormat") val stringFormat = SimpleDateFormat("MMM dd", Locale.getDefault())

        // Locale.US fixes the three-letter English short name, such as "Tue", which the monthly
        // rule trims to its first two letters, "TU".
        val dayShortName = eventStartDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US)

        // Each row's text is built with the same string and arguments that its click handler
        // reports, so the callback gets exactly the label the user tapped.
        binding.recurringSecondOption.text =
            getString(
                R.string.recurring_second_option,
                eventStartDate.getDisplayName(
                    Calendar.DAY_OF_WEEK,
                    Calendar.LONG,
                    Locale.getDefault()
                )
            )

        val dayOfMonthDisplayString = DataUtils.getDayOccurrenceInMonthString(eventStartDate)
        binding.recurringThirdOption.text =
            getString(
                R.string.recurring_third_option,
                dayOfMonthDisplayString,
                eventStartDate.getDisplayName(
                    Calendar.DAY_OF_WEEK,
                    Calendar.LONG,
                    Locale.getDefault()
                )
            )

        binding.recurringFourthOption.text =
            getString(
                R.string.recurring_fourth_option,
                stringFormat.format(eventStartDate.time)
            )

        // The daily rule has no BY parts, so its time of day comes only from DTSTART.
        binding.recurringFirstOption.setOnClickListener {
            onRecurrenceSelected(
                getString(R.string.recurring_first_option),
                "DTSTART:${recurringFormat.format(eventStartDate.time)}\nRRULE:FREQ=DAILY"
            )
        }

        // Weekly with no BYDAY, so the weekday is taken from DTSTART.
        binding.recurringSecondOption.setOnClickListener {
            onRecurrenceSelected(
                getString(
                    R.string.recurring_second_option,
                    eventStartDate.getDisplayName(
                        Calendar.DAY_OF_WEEK,
                        Calendar.LONG,
                        Locale.getDefault()
                    )
                ),
                "DTSTART:${recurringFormat.format(eventStartDate.time)}\nRRULE:FREQ=WEEKLY"
            )
        }

        // BYDAY is the weekday's occurrence in the month followed by its two-letter code (e.g. 2TU)
        binding.recurringThirdOption.setOnClickListener {
            // DAY_OF_WEEK_IN_MONTH is 1 for days 1–7 and 2 for days 8–14. A start on the 29th
            // through the 31st therefore gives 5.
            onRecurrenceSelected(
                getString(
                    R.string.recurring_third_option,
                    DataUtils.getDayOccurrenceInMonthString(eventStartDate),
                    eventStartDate.getDisplayName(
                        Calendar.DAY_OF_WEEK,
                        Calendar.LONG,
                        Locale.getDefault()
                    )
                ),
                "DTSTART:${recurringFormat.format(eventStartDate.time)}\nRRULE:FREQ=MONTHLY;BYDAY=${eventStartDate.get(Calendar.DAY_OF_WEEK_IN_MONTH)}${
                    dayShortName.substring(0, dayShortName.length - 1).uppercase(
                        Locale.getDefault()
                    )
                }"
            )
        }

        // Yearly with no BYMONTH or BYMONTHDAY, so the month and day come from DTSTART.
        binding.recurringFourthOption.setOnClickListener {
            onRecurrenceSelected(
                getString(
                    R.string.recurring_fourth_option,
                    stringFormat.format(eventStartDate.time)
                ),
                "DTSTART:${recurringFormat.format(eventStartDate.time)}\nRRULE:FREQ=YEARLY"
            )
        }

        // The start moment is passed as a Date extra. The sheet stays open until the launcher's
        // result either reports a custom rule or is ignored.
        binding.recurringFifthOption.setOnClickListener {
            val intent = Intent(requireContext(), RepeatEventActivity::class.java)
            intent.putExtra("recurring_date", eventStartDate.time)
            customRepeatActivityResult.launch(intent)
        }
    }

    /**
     * The callback runs only if newInstance set it, but the sheet is dismissed in every case.
     */
    fun onRecurrenceSelected(label: String, recurrence: String) {
        if (::callbackRecurrenceSelected.isInitialized) {
            callbackRecurrenceSelected(label, recurrence)
        }
        dismiss()
    }

    /**
     * The sheet keeps no view model and gets all its state from its arguments and the callback.
     */
    override fun getViewModel(): BaseViewModel? = null
}
