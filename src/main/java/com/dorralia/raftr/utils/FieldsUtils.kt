/*
 * Compares an old and a new version of a post, or of a message, and collects the display text of
 * an EditedFields entry for each field that differs. Most fields are compared with equals. Nested
 * objects such as the event, content list, raft and repost are only compared when both sides
 * exist, with explicit rules for appearing or disappearing. Labels come out in the order the
 * checks run.
 */
package com.dorralia.raftr.utils

import com.dorralia.raftr.activities.MessageDetail
import com.dorralia.raftr.api.entities.Post
import com.dorralia.raftr.common.extensions.mediaType

/**
 * Returns a fresh list; an empty list means none of the checked fields differ.
 */
fun getEditedFields(oldPost: Post, newPost: Post): ArrayList<String> {
    val editedFields: ArrayList<String> = ArrayList()
    editedFields.apply {
        if (oldPost.crosspostedRafts != newPost.crosspostedRafts) {
            add(EditedFields.CROSS_POST.getText())
        }

        if (oldPost.text != newPost.text) {
            add(EditedFields.DESCRIPTION.getText())
        }

        // Event fields are only compared when both posts have an event, so adding or removing an
        // event adds no label.
        if (oldPost.event != null && newPost.event != null) {
            oldPost.event?.also {
                val oldEvent = it
                newPost.event?.also { newEvent ->
                    if (oldEvent.checkinCloseTime != newEvent.checkinCloseTime || oldEvent.checkinOpenTime != newEvent.checkinOpenTime) {
                        add(EditedFields.EVENT_CHECK_IN.getText())
                    }
                    if (oldEvent.endDate != newEvent.endDate) {
                        add(EditedFields.EVENT_END_DATE.getText())
                    }
                    if (oldEvent.startDate != newEvent.startDate) {
                        add(EditedFields.EVENT_START_DATE.getText())
                    }
                    if (oldEvent.hostedBy != newEvent.hostedBy) {
                        add(EditedFields.EVENT_HOST.getText())
                    }
                    if (oldEvent.location != newEvent.location) {
                        add(EditedFields.EVENT_LOCATION.getText())
                    }
                    if (oldEvent.recurrences != newEvent.recurrences) {
                        add(EditedFields.EVENT_RECURRENCE.getText())
                    }
                    if (oldEvent.videoConferenceUrl != newEvent.videoConferenceUrl) {
                        add(EditedFields.EVENT_VIDEO_CONFERENCE.getText())
                    }
                    // TITLE can be added here and again by the post-level title check, so the
                    // label may appear twice.
                    if (oldEvent.title != newEvent.title) {
                        add(EditedFields.TITLE.getText())
                    }
                    if (oldEvent.text != newEvent.text) {
                        add(EditedFields.TEXT.getText())
                    }
                }
            }
        }

         if (oldPost.attachments != newPost.attachments) {
            add(EditedFields.FILE.getText())
        }

        // A list that appears adds both list labels. A list that is removed adds nothing, because
        // neither branch matches when the new list is null.
        if (oldPost.contentList == null && newPost.contentList != null) {
            add(EditedFields.LIST_ICON.getText())
            add(EditedFields.LIST_OBJECT.getText())
        } else if (oldPost.contentList != null && newPost.contentList != null) {
            oldPost.contentList?.also {
                val oldContentList = it
                newPost.contentList?.also { newContentList ->
                    if (oldContentList.iconEmoji != newContentList.iconEmoji) {
                        add(EditedFields.LIST_ICON.getText())
                    }
                    if (oldContentList.items != newContentList.items) {
                        add(EditedFields.LIST_OBJECT.getText())
                    }
                }
            }
        }

        // The media type comes from the mediaType extension, and the two results are compared with
        // equals.
        if (oldPost.mediaType() != newPost.mediaType()) {
            add(EditedFields.MEDIA.getText())
        }

        // The raft only counts as changed when both posts have one with different pk values;
        // gaining or losing a raft adds nothing.
        if (oldPost.raft != null && newPost.raft != null) {
            if (oldPost.raft!!.pk != newPost.raft!!.pk) {
                add(EditedFields.RAFT.getText())
            }
        }

        // Unlike raft, a repost that is gained or lost counts as a change, as does a switch to a
        // repost with a different pk.
        if (oldPost.repost == null && newPost.repost != null || oldPost.repost != null && newPost.repost == null) {
            add(EditedFields.REPOST.getText())
        } else if (oldPost.repost != null && newPost.repost != null) {
            if (oldPost.repost!!.pk != newPost.repost!!.pk) {
                add(EditedFields.REPOST.getText())
            }
        }

        if (oldPost.title != newPost.title) {
            add(EditedFields.TITLE.getText())
        }

        if (oldPost.topics != newPost.topics) {
            add(EditedFields.TOPIC.getText())
        }
    }
    return editedFields
}

/**
 * Either message may be null. A null message reads as null for every field, so both null gives an
 * empty list. Example: old null and new with text "hi" adds TEXT.
 */
fun getMessageEditFields(oldMessage: MessageDetail?, newMessage: MessageDetail?): java.util.ArrayList<String> {
    val editedFields = java.util.ArrayList<String>()
    editedFields.apply {
        if (oldMessage?.attachments != newMessage?.attachments) {
            add(EditedFields.FILE.getText())
        }
        if (oldMessage?.mediaType() != newMessage?.mediaType()) {
            add(EditedFields.MEDIA.getText())
        }
        if (oldMessage?.text != newMessage?.text) {
            add(EditedFields.TEXT.getText())
        }
    }
    return editedFields
}
