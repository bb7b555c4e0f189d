package com.dorralia.raftr.events

/**
 * Marker class with no fields; it carries no id of any kind.
 */
class ThumbsDelete
