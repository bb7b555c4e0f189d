/*
 * Carries the one PollOptionRest whose votes are meant.
 */
package com.dorralia.raftr.events.post

import com.dorralia.raftr.api.entities.PollOptionRest

class ViewPollOptionVotesEvent(val option: PollOptionRest)
