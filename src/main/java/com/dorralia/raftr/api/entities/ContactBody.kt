package com.dorralia.raftr.api.entities

/** Request body of a message to the community's admins. */
data class ContactBody(val message: String)
