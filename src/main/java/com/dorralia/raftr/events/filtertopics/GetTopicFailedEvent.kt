/*
 * Carries a nullable message, so receivers need their own fallback text.
 */
package com.dorralia.raftr.events.filtertopics

class GetTopicFailedEvent(val message: String?)
