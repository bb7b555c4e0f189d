/*
 * Carries one non-null Poll fixed at construction.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Poll

class PollVoteSuccessEvent(val poll: Poll)
