package com.dorralia.raftr.events.chat

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Room

/**
 * Same shape as AddMessageAttachmentEvent: a room and a detail, both nullable.
 */
class AddPexelsToMessageEvent(val room: Room?, val messageDetail: MessageDetail?)
