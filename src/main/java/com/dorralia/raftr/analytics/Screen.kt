package com.dorralia.raftr.analytics

/** A screen the user looked at, by name. */
data class Screen(val name: String)
