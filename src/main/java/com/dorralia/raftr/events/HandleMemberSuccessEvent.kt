package com.dorralia.raftr.events

/**
 * Marker class with no fields; it carries no member or result.
 */
class HandleMemberSuccessEvent
