package com.dorralia.raftr.events.contact

/**
 * Marker class with no fields; it carries no reply.
 */
class ContactUsSuccessEvent
