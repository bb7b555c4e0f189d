/*
 * Carries muteUntil as an unparsed, nullable String.
 */
package com.dorralia.raftr.events.notifications

class SetMuteUntil(val muteUntil: String?)
