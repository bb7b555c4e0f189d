package com.dorralia.raftr.events

/**
 * Holds the member id as text; it carries nothing else.
 */
class RemoveMemberClicked(val memberId: String)
