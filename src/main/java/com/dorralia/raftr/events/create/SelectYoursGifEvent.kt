package com.dorralia.raftr.events.create

/**
 * Holds text that the sender may leave null.
 */
class SelectYoursGifEvent(val text: String?)
