package com.dorralia.raftr.events

/**
 * Field-less marker; it carries no id and no data.
 */
class ThumbsDown
