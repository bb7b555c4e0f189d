package com.dorralia.raftr.events.contentsettings

/**
 * Marker with no fields; its type alone carries the meaning.
 */
class DeleteAllClickedEvent
