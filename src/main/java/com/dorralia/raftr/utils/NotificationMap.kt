package com.dorralia.raftr.utils

/**
 * What a notification or result link points at: its [type], the pk or slug in it ([value]) and,
 * for chat links, the message to scroll to ([messagePk]). Empty strings when absent.
 */
data class NotificationMap(
    val type: NotificationMatcher.Type,
    val value: String = "",
    val messagePk: String = ""
)
