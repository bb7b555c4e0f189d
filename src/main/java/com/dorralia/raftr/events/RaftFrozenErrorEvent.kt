package com.dorralia.raftr.events

/**
 * Holds a name, which may be null.
 */
class RaftFrozenErrorEvent(val name: String?)
