package com.dorralia.raftr.api.entities

/** The answer to a successful login: the auth token. */
data class LoginResponse(val token: String = "")
