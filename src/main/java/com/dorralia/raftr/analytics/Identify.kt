package com.dorralia.raftr.analytics

/** Who the user is, for the events that follow. */
data class Identify(
    val userId: String?,
    val email: String?,
    val community: String?,
    val demographic: String?,
    val graduationYear: Int?
)
