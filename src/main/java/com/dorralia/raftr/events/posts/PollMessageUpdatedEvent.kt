/*
 * Carries the updated chat MessageDetail, non-null.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.activities.MessageDetail

class PollMessageUpdatedEvent(val message: MessageDetail)
