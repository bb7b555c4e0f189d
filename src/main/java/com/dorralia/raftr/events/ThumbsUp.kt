package com.dorralia.raftr.events

/**
 * Empty marker class; only its type tells it apart from ThumbsDown.
 */
class ThumbsUp
