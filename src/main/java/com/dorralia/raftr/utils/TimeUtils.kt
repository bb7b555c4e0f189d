package com.dorralia.raftr.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Day counts and mute times.
 */
object TimeUtils {

    /** Parses a server timestamp; null when there is none. */
    @JvmStatic
    fun getDateObject(timestamp: String?): Date? = DataUtils.getTimestampDate(timestamp)

    /** Whole days from [from] to [to]; 0 when either is missing. */
    @JvmStatic
    fun diffInDays(to: Date?, from: Date?): Long {
        if (to == null || from == null) return 0
        return TimeUnit.MILLISECONDS.toDays(to.time - from.time)
    }

    /** The mute end as the user reads it, e.g. "Mar 5, 3:00 PM". */
    @JvmStatic
    fun getMutedUntilParsed(context: Context?, mutedUntil: String?): String {
        val date = getDateObject(mutedUntil) ?: return ""
        val pattern = UserPreferences.getInstance().dateFormatPatternNoYear + ", h:mm a"
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }
}
