package com.dorralia.raftr.events.comments

/**
 * Holds the comment pk as non-null text.
 */
class DeleteCommentEvent(val commentPk: String)
