package com.dorralia.raftr.events

/**
 * Holds a single url string, which cannot be null.
 */
class HelperStartHomeActivity(val url: String)
