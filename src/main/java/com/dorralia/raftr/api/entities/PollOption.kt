package com.dorralia.raftr.api.entities

import android.net.Uri

/** An option being written in the poll composer: its text and an optional picked image. */
data class PollOption(
    var text: String? = null,
    var media: Uri? = null
)
