package com.dorralia.raftr.events

/**
 * No fields; the success is signalled by this type only.
 */
class JoinChannelSuccessEvent
