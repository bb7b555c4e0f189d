/*
 * Seven nullable parameters, each defaulting to null; createContext, postType and the android Uri
 * media come before the contextual trio, so positional arguments must follow this exact order.
 */
package com.dorralia.raftr.events.newpost

import android.net.Uri
import com.dorralia.raftr.api.entities.Raft

class DialogCreatePostEvent(
    val raft: Raft? = null,
    val createContext: String? = null,
    val postType: String? = null,
    val media: Uri? = null,
    val contextualFlag: Boolean? = null,
    val contextualType: String? = null,
    val contextualBookmark: Boolean? = null,
)
