package com.dorralia.raftr.api.entities.body

/** The join request made for a private channel. */
data class JoinPrivateChannelResponse(val pk: Int = 0)
