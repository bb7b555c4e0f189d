/*
 * Carries the message pk as an Int.
 */
package com.dorralia.raftr.events.posts

class PollOptionsModifiedSuccessEvent(val messagePk: Int)
