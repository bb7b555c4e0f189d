/*
 * Carries the fetched Poll, non-null.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.api.entities.Poll

class PollDetailFetchedEvent(val poll: Poll)
