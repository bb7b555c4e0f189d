package com.dorralia.raftr.utils

/**
 * Pairs each constant with a text string that equals its name, except EVENT_CHECK_IN.
 */
enum class EditedFields(val text: String) {
    CROSS_POST("CROSS_POST"),
    DESCRIPTION("DESCRIPTION"),
    /**
     * The text here is EVENT_CHECKIN, so mapping text back with valueOf fails for this entry.
     */
    EVENT_CHECK_IN("EVENT_CHECKIN"),
    EVENT_END_DATE("EVENT_END_DATE"),
    EVENT_END_TIME("EVENT_END_TIME"),
    EVENT_HOST("EVENT_HOST"),
    EVENT_LOCATION("EVENT_LOCATION"),
    EVENT_RECURRENCE("EVENT_RECURRENCE"),
    EVENT_START_DATE("EVENT_START_DATE"),
    EVENT_START_TIME("EVENT_START_TIME"),
    EVENT_VIDEO_CONFERENCE("EVENT_VIDEO_CONFERENCE"),
    FILE("FILE"),
    LIST_ICON("LIST_ICON"),
    LIST_OBJECT("LIST_OBJECT"),
    MEDIA("MEDIA"),
    RAFT("RAFT"),
    REPOST("REPOST"),
    TITLE("TITLE"),
    TOPIC("TOPIC"),
    TEXT("TEXT")
}
