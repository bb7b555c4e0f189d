/*
 * Shows a bottom sheet of mute durations and passes the chosen option's position and an end-time
 * string to the constructor callback, then closes. Positions are 0 for one hour, 1 for two hours,
 * 2 for the same time tomorrow, 3 for forever with an empty string, and 4 for a custom moment. The
 * custom choice chains a date picker into a time picker before reporting. Each end time is built
 * from a local Calendar and converted from the device zone to UTC before formatting.
 */
package com.dorralia.raftr.editnotificationsetting

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorralia.raftr.databinding.FragmentMuteNotificationsBottomSheetBinding
import com.dorralia.raftr.utils.ColorHelper
import com.dorralia.raftr.utils.DataUtils
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class MuteNotificationsBottomSheetFragment(
    private val customTitle: String? = null,
    private val muteCallback: ((Int, String) -> Unit)? = null
) : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentMuteNotificationsBottomSheetBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMuteNotificationsBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The pattern writes a literal Z, and DateFormat formats in the device zone. The time must
     * therefore already be shifted to UTC by changeTimezoneOfDate before formatting.
     */
    private fun Calendar.getMutedUntilString(): String {
        val utcTime = DataUtils.changeTimezoneOfDate(time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"))
        return DateFormat.format("yyyy-MM-dd'T'HH:mm:ss'Z'", utcTime.time).toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A sheet that the system recreates has no callback, so it closes at once.
        if (muteCallback == null) {
            dismiss()
            return
        }
        customTitle?.let { binding.title.text = it }
        binding.apply {
            oneHour.setOnClickListener {
                onOneHourClicked()
            }
            twoHours.setOnClickListener {
                onTwoHoursClicked()
            }
            untilTomorrow.setOnClickListener {
                onTomorrowClicked()
            }
            forever.setOnClickListener {
                onMuteOptionClicked(3, "")
            }
            custom.setOnClickListener {
                showCustomDatePicker()
            }
        }
    }

    /**
     * The Calendar starts at this time tomorrow. It is both the date picker's default and its
     * minimum, so today cannot be picked.
     */
    private fun showCustomDatePicker() {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, 1)
        val datepickerdialog = DatePickerDialog.newInstance(
            { _, year, month, day ->
                cal.set(year, month, day)
                // The time picker opens at the current hour and minute, because setting the date
                // left the time fields untouched. The false argument requests 12-hour mode.
                val timePickerDialog = TimePickerDialog.newInstance(
                    { _, hourOfDay, minute, _ ->
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                        cal.set(Calendar.MINUTE, minute)
                        // Zeroing seconds and milliseconds puts the end time exactly on the chosen
                        // minute.
                        cal.set(Calendar.SECOND, 0)
                        cal.set(Calendar.MILLISECOND, 0)
                        onMuteOptionClicked(4, cal.getMutedUntilString())
                    }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], false
                )
                timePickerDialog.setAccentColor(ColorHelper.backgroundColor)
                timePickerDialog.show(parentFragmentManager, "mute time dialog")
            }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        datepickerdialog.setAccentColor(ColorHelper.backgroundColor)
        datepickerdialog.minDate = cal
        datepickerdialog.show(parentFragmentManager, "mute date dialog")
    }

    private fun onOneHourClicked() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        // add carries over into the date, so 23:30 becomes 00:30 on the next day.
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        onMuteOptionClicked(0, calendar.getMutedUntilString())
    }

    private fun onTwoHoursClicked() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.HOUR_OF_DAY, 2)
        onMuteOptionClicked(1, calendar.getMutedUntilString())
    }

    private fun onTomorrowClicked() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        // This is the same clock time one day later, not midnight.
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        onMuteOptionClicked(2, calendar.getMutedUntilString())
    }

    /**
     * muteCallback is only null when the sheet has already closed in onViewCreated, so dismiss
     * always follows a reported choice here.
     */
    private fun onMuteOptionClicked(position: Int, muteUntil: String) {
        muteCallback?.invoke(position, muteUntil)
        dismiss()
    }
}
