package com.dorralia.raftr.events.contact

/**
 * Holds the message text and the anonymous flag.
 */
class ContactSendEvent(val text: String, val anonymous: Boolean)
