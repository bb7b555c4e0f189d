/*
 * Carries a nullable Room and a nullable MessageDetail, as its gallery and photo siblings do.
 */
package com.dorralia.raftr.events.messages

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Room

class SelectChooseGifForMessageEvent(val room: Room?, val messageDetail: MessageDetail?)
