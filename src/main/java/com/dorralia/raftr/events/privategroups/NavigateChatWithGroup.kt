/*
 * Carries a Room and an optional media Uri that defaults to null.
 */
package com.dorralia.raftr.events.privategroups

import android.net.Uri
import com.dorralia.raftr.api.entities.Room

class NavigateChatWithGroup(val room: Room, val media: Uri? = null)
