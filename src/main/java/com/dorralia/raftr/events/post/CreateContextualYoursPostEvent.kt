/*
 * Carries the post text as a non-null String, which may be empty.
 */
package com.dorralia.raftr.events.post

class CreateContextualYoursPostEvent(val text: String)
