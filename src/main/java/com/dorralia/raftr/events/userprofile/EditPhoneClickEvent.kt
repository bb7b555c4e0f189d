/*
 * Its Phone defaults to null, so the event can be built with no arguments.
 */
package com.dorralia.raftr.events.userprofile

import com.dorralia.raftr.api.entities.profile.Phone

class EditPhoneClickEvent(val phone: Phone? = null)
