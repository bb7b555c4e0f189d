/*
 * Built from a phone number string, a type string and two Boolean flags.
 */
package com.dorralia.raftr.events.userprofile

class SavePhoneNumberClickEvent(
    phoneNumber: String,
    phoneType: String,
    showOnProfile: Boolean,
    allowAnnouncements: Boolean
)
