package com.dorralia.raftr.utils

/**
 * The user's display preferences for this run of the app. [dateFormat] is the profile's choice:
 * "eu" puts the day first, anything else (or none) the month first.
 */
class UserPreferences private constructor() {

    var dateFormat: String? = null

    val dateFormatPatternFullYear: String
        get() = if (isDayFirst()) "dd/MM/yyyy" else "MM/dd/yyyy"

    val dateFormatPatternNoYear: String
        get() = if (isDayFirst()) "dd/MM" else "MM/dd"

    private fun isDayFirst() = dateFormat == EU_DATE_FORMAT

    companion object {
        private const val EU_DATE_FORMAT = "eu"
        private val instance = UserPreferences()

        @JvmStatic
        fun getInstance(): UserPreferences = instance
    }
}
