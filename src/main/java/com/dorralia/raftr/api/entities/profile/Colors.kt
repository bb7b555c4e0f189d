package com.dorralia.raftr.api.entities.profile

import java.io.Serializable

/** A community's theme colors as "#RRGGBB" strings. */
data class Colors(
    var primary: String? = null,
    var secondary: String? = null,
    var background: String? = null
) : Serializable
