package com.dorralia.raftr.events

/**
 * Field-less marker; no error details are carried.
 */
class RaftMembersFailedEvent
