package com.dorralia.raftr.events.create

/**
 * Holds a single text field, which may be null.
 */
class SelectYoursPhotoEvent(val text: String?)
