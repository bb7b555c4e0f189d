package com.dorralia.raftr.events

/**
 * Carries no data; a failure is told apart only by this type.
 */
class FetchLinksProfileFailedEvent
