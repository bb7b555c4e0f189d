package com.dorralia.raftr.isolatedview.feedback

/** The kind of feedback an event asks for, by the id in `Event.feedbackType`. */
enum class FeedbackType(val id: Int) {
    COMMENT(0),
    SATISFACTION(1),
    RATING(2)
}
