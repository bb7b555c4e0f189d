package com.dorralia.raftr.events

/**
 * Carries no data; success is signalled only by this class's type.
 */
class FetchLinksProfileSuccessEvent
