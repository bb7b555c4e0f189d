/*
 * Carries two nullable strings, a url and an activityEventType, both read-only.
 */
package com.dorralia.raftr.events.profile

class ActivityClickedEvent(val url: String?, val activityEventType: String?)
