package com.dorralia.raftr.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Date, link and input checks shared by the screens. Server times are ISO 8601 in UTC.
 */
object DataUtils {

    @JvmField
    val EMAIL_PATTERN: Pattern = Pattern.compile("^[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}$")

    /** At least eight characters. */
    @JvmField
    val PASSWORD_PATTERN: Pattern = Pattern.compile("^.{8,}$")

    private const val TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    private val PARSE_FORMATS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    )

    /**
     * Moves [date] by the difference between the two zones, so that its wall time in [from]
     * becomes the wall time in [to].
     */
    @JvmStatic
    fun changeTimezoneOfDate(date: Date, from: TimeZone, to: TimeZone): Calendar =
        Calendar.getInstance().apply {
            time = Date(date.time - from.getOffset(date.time) + to.getOffset(date.time))
        }

    /** [date] as the server's timestamp text, in this device's wall time. */
    @JvmStatic
    fun getTimestampString(date: Date): String =
        SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(date)

    /** Parses a server timestamp (UTC unless it names a zone); null when it is none. */
    @JvmStatic
    fun getTimestampDate(timestamp: String?): Date? {
        if (timestamp.isNullOrBlank()) return null
        for (format in PARSE_FORMATS) {
            try {
                return SimpleDateFormat(format, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(timestamp)
            } catch (e: ParseException) {
                // try the next format
            } catch (e: IllegalArgumentException) {
                // try the next format
            }
        }
        return null
    }

    /** Puts "https://" in front of a link that has no scheme. */
    @JvmStatic
    fun checkForScheme(url: String?): String {
        val link = url?.trim() ?: ""
        return if (link.isEmpty() || link.contains("://")) link else "https://$link"
    }

    @JvmStatic
    fun isZoomUrl(url: String?): Boolean =
        url != null && Regex("^(https?://)?([a-z0-9-]+\\.)*zoom\\.us/", RegexOption.IGNORE_CASE).containsMatchIn(url)

    /** Which weekday of its month [date] is, e.g. "second Tuesday" or "last Friday". */
    @JvmStatic
    fun getDayOccurrenceInMonthString(date: Calendar): String {
        val ordinals = listOf("first", "second", "third", "fourth", "fifth")
        val day = date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        val isLast = date.get(Calendar.DAY_OF_MONTH) + 7 > date.getActualMaximum(Calendar.DAY_OF_MONTH)
        val occurrence = (date.get(Calendar.DAY_OF_MONTH) - 1) / 7
        return if (isLast && occurrence >= 4) "last $day" else "${ordinals[occurrence]} $day"
    }

    /**
     * Shortens a relative time span ("5 minutes ago" to "5m ago"); a date with day and month is
     * put in the user's order.
     */
    @JvmStatic
    fun transformTimeSpanString(span: String, dateFormat: String?): String {
        val short = span
            .replace(Regex(" minutes?"), "m").replace(Regex(" hours?"), "h")
            .replace(Regex(" days?"), "d").replace(Regex(" weeks?"), "w")
        val monthDay = Regex("^([A-Za-z]{3}) (\\d{1,2})(.*)$").find(short) ?: return short
        val (month, day, rest) = monthDay.destructured
        return if (dateFormat == "eu") "$day $month$rest" else short
    }
}
