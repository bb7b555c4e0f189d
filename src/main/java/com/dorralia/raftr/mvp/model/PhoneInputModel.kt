package com.dorralia.raftr.mvp.model

import com.dorralia.raftr.api.entities.Persona
import com.dorralia.raftr.api.entities.profile.Community
import com.dorralia.raftr.base.BaseModel

/** The sign-up values gathered so far, passed on with the phone number to the next step. */
class PhoneInputModel : BaseModel() {
    var email: String? = null
    var password: String? = null
    var community: Community? = null
    var persona: Persona? = null
    var registrationCode: String? = null
}
