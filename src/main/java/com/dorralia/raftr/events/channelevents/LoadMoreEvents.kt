package com.dorralia.raftr.events.channelevents

/**
 * Field-less marker; it carries no cursor or offset.
 */
class LoadMoreEvents
