/*
 * Holds one Boolean, hot, set at construction and read-only after.
 */
package com.dorralia.raftr.events.posts

class ToggleYoursPostsFeedHotEvent(val hot: Boolean)
