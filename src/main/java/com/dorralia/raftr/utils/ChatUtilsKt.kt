/*
 * Shows a bottom sheet of four mute durations and hands the chosen end time to a callback; the
 * annotation keeps the generated JVM class named ChatUtilsKt. Each option takes the current time
 * and adds its offset. It then converts the result from the device time zone to UTC through
 * DataUtils and formats it with DataUtils.getTimestampString. Finally it passes the string to
 * callbackMute and dismisses the sheet. All listeners are attached before the view becomes the
 * sheet's content and the sheet is shown.
 */
@file:JvmName("ChatUtilsKt")

package com.dorralia.raftr.utils

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dorralia.raftr.R
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

fun showMuteBottomSheet(
    context: Context,
    dateFormat: String = "yyyy-MM-dd HH:mm",
    callbackMute: (mutedUntil: String) -> Unit
) {
    val bottomSheetDialog = BottomSheetDialog(context)
    val bottomSheetView = LayoutInflater.from(context).inflate(R.layout.mute_bottom_sheet, null)

    bottomSheetView.findViewById<TextView>(R.id.mute_first_option).setOnClickListener {
        // Mute for 1 hour

        val now = Calendar.getInstance()
        now.time = Date()
        // Adding to HOUR_OF_DAY rolls into the next day when needed, so 23:30 becomes 00:30 of the
        // following day.
        now.add(Calendar.HOUR_OF_DAY, 1)

        // The source zone is the device default and the target is always UTC.
        val convertedDate = DataUtils.changeTimezoneOfDate(
            now.time,
            TimeZone.getDefault(),
            TimeZone.getTimeZone("UTC")
        )

        val datetime = DataUtils.getTimestampString(convertedDate.time)

        callbackMute(datetime)
        // Dismissal runs only after the callback returns, so an exception thrown by the callback
        // leaves the sheet open.
        bottomSheetDialog.dismiss()
    }

    bottomSheetView.findViewById<TextView>(R.id.mute_second_option).setOnClickListener {
        // Mute for 8 hours

        val now = Calendar.getInstance()
        now.time = Date()
        now.add(Calendar.HOUR_OF_DAY, 8)

        val convertedDate = DataUtils.changeTimezoneOfDate(
            now.time,
            TimeZone.getDefault(),
            TimeZone.getTimeZone("UTC")
        )
        val datetime = DataUtils.getTimestampString(convertedDate.time)

        callbackMute(datetime)
        bottomSheetDialog.dismiss()
    }

    bottomSheetView.findViewById<TextView>(R.id.mute_third_option).setOnClickListener {
        // Mute for 7 days

        val now = Calendar.getInstance()
        now.time = Date()
        // DAY_OF_YEAR adds whole calendar days across month and year ends, so 28 December plus 7
        // gives 4 January.
        now.add(Calendar.DAY_OF_YEAR, 7)

        val convertedDate = DataUtils.changeTimezoneOfDate(
            now.time,
            TimeZone.getDefault(),
            TimeZone.getTimeZone("UTC")
        )

        val datetime = DataUtils.getTimestampString(convertedDate.time)

        callbackMute(datetime)
        bottomSheetDialog.dismiss()
    }

    bottomSheetView.findViewById<TextView>(R.id.mute_fourth_option).setOnClickListener {
        // Mute forever

        val now = Calendar.getInstance()
        now.time = Date()
        // A 1000-year offset gives an end time that is in practice never reached.
        now.add(Calendar.YEAR, 1000)

        val convertedDate = DataUtils.changeTimezoneOfDate(
            now.time,
            TimeZone.getDefault(),
            TimeZone.getTimeZone("UTC")
        )

        val datetime = DataUtils.getTimestampString(convertedDate.time)

        callbackMute(datetime)
        bottomSheetDialog.dismiss()
    }

    bottomSheetDialog.setContentView(bottomSheetView)
    bottomSheetDialog.show()
}
