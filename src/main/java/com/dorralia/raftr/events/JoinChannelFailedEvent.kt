package com.dorralia.raftr.events

/**
 * No fields; the failure is signalled by this type only.
 */
class JoinChannelFailedEvent
