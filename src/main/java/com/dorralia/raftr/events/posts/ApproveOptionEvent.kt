/*
 * Carries the option pk as a Long, matching RemoveOptionEvent.
 */
package com.dorralia.raftr.events.posts

class ApproveOptionEvent(val optionPk: Long)
