/*
 * Adds chat message details, a reaction or a list of edited fields to a Track as properties under
 * fixed keys; each of the three helpers works on its own.
 */
package com.dorralia.raftr.analytics.common

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.analytics.Track
import com.dorralia.raftr.common.extensions.mediaType
import com.dorralia.raftr.common.extensions.messageType

class TrackMessageDetail(event: String) : Track(event) {
    companion object {
        // Property Keys
        private const val CHAT_MESSAGE_ID = "chatMessageId"
        private const val CHAT_TEXT = "chatText"
        private const val CHAT_MEDIA = "chatMedia"
        private const val REACTION = "reaction"
        private const val CHAT_EDIT = "chatEdit"
        private const val MESSAGE_TYPE = "messageType"
        private const val INTEGRATION_CONTENT = "integrationContent"

        fun addMessageDetailInfo(trackInput: Track, messageDetail: MessageDetail?) {
            // A null messageDetail adds nothing; otherwise all five keys are written.
            messageDetail?.let {
                trackInput.addProperties(CHAT_MESSAGE_ID, messageDetail.pk)
                // Missing text is sent as an empty string rather than null.
                trackInput.addProperties(CHAT_TEXT, messageDetail.text ?: "")
                trackInput.addProperties(CHAT_MEDIA, messageDetail.mediaType())
                trackInput.addProperties(MESSAGE_TYPE, messageDetail.messageType())
                // integrationContent is passed as it stands, without the empty-string fallback
                // used for text.
                trackInput.addProperties(INTEGRATION_CONTENT, messageDetail.integrationContent)
            }
        }

        fun addReaction(trackInput: Track, reaction: String) {
            trackInput.addProperties(REACTION, reaction)
        }

        fun addEditedFields(trackInput: Track, editedFields: ArrayList<String>) {
            // The whole list goes under one key rather than one property per field.
            trackInput.addProperties(CHAT_EDIT, editedFields)
        }
    }

}
