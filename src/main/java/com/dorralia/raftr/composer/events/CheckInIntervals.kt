package com.dorralia.raftr.composer.events

import android.content.Context
import com.dorralia.raftr.R

// The check-in and check-out windows count in minutes, hours, days or weeks. The pickers list the
// units by title in that order; the event keeps the short unit name.

private val UNITS = listOf(R.string.min, R.string.hours, R.string.days, R.string.weeks)
private val UNIT_TITLES = listOf(R.string.min_title, R.string.hours_title, R.string.days_title, R.string.weeks_title)

/** The picker position of [unit]; an unknown unit falls back to minutes. */
fun getIntervalTypeValue(context: Context, unit: String): Int =
    UNITS.indexOfFirst { context.getString(it) == unit }.coerceAtLeast(0)

/** The unit for the picked [title]; an unknown title falls back to minutes. */
fun getIntervalTypeString(context: Context, title: String): String =
    context.getString(UNITS[UNIT_TITLES.indexOfFirst { context.getString(it) == title }.coerceAtLeast(0)])
