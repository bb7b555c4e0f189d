package com.dorralia.raftr.events.emailinput

/**
 * Holds the email as non-null text.
 */
class MailConfirmedEvent(val email: String)
