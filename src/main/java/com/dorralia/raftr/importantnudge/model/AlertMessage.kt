package com.dorralia.raftr.importantnudge.model

import java.io.Serializable

/** An important message the user is shown until it is marked read; [link] is optional. */
data class AlertMessage(
    val id: String = "",
    val title: String? = null,
    val description: String? = null,
    val link: String? = null
) : Serializable
