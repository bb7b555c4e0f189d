/*
 * Carries a List of MessageDetail that may be null.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.activities.MessageDetail

class SearchMessagesSuccessEvent(val messages: List<MessageDetail>?)
