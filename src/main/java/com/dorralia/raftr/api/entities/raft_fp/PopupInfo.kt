package com.dorralia.raftr.api.entities.raft_fp

/** Title and text of an information popup on the raft screens. */
data class PopupInfo(
    val title: String? = null,
    val text: String? = null
)
