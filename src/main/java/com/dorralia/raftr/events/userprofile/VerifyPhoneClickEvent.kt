/*
 * Constructed from one non-null String argument named phoneNumber.
 */
package com.dorralia.raftr.events.userprofile

class VerifyPhoneClickEvent(phoneNumber: String)
