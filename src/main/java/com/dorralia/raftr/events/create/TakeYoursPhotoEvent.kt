package com.dorralia.raftr.events.create

/**
 * Holds text, which may be null, the same shape as SelectYoursPhotoEvent.
 */
class TakeYoursPhotoEvent(val text: String?)
