/*
 * Pairs the editMode flag with the chat message, which may be null.
 */
package com.dorralia.raftr.events.posts

import com.dorralia.raftr.activities.MessageDetail

class SetPollEditModeEvent(val editMode: Boolean, val message: MessageDetail?)
