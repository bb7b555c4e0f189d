package com.dorralia.raftr.events

/**
 * The day is a constructor argument only; no property keeps it.
 */
class OnEventMarkClicked(day: Int)
