/*
 * Carries the option pk as a Long, matching ApproveOptionEvent.
 */
package com.dorralia.raftr.events.posts

class RemoveOptionEvent(val optionPk: Long)
