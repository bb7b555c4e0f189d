package com.dorralia.raftr.events

/**
 * Holds the member id as text; it carries no other data.
 */
class PromoteMemberClicked(val memberId: String)
