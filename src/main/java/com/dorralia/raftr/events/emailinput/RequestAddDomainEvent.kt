package com.dorralia.raftr.events.emailinput

/**
 * Holds the email whose domain is concerned, as non-null text.
 */
class RequestAddDomainEvent(val email: String)
