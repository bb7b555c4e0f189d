/*
 * Carries a nullable message, so receivers need their own fallback text.
 */
package com.dorralia.raftr.events.placeselector

class CurrentPlacesFailedEvent(val message: String?)
