package com.dorralia.raftr.api.entities

import java.io.Serializable

/** What an edit-text screen edits: its labels, current value, limits and which field it is. */
data class EditField(
    val title: String,
    val hint: String,
    val value: String?,
    val isSingleLine: Boolean,
    val maxLength: Int,
    val field: Field
) : Serializable {
    /** Optional icon drawable shown beside the field. */
    var icon: Int? = null
    /** Optional explanation shown under the field. */
    var caption: String? = null

    enum class Field { Name, Tagline, Description, WelcomeMessage, Rules, EventDescription }
}
