package com.dorralia.raftr.events.home

import android.net.Uri
import com.dorralia.raftr.api.entities.Profile

/**
 * Opens a chat: a room when the third argument is true, else the direct chat with the profile
 * whose pk is given.
 */
class StartGroupChatScreenEvent(
    chatRoomPk: Int?,
    name: String?,
    openSearchBar: Boolean = false,
    val members: List<Profile>? = null,
    val isCreateChatRoom: Boolean = false,
    val isPendingProfile: Boolean = false,
    val mediaUri: Uri? = null,
) {
    /** Posters that read the pk from a search result pass it as nullable; it must be set. */
    val roomPk: Int = chatRoomPk!!

    /** Posters pass "" for a room without a name. */
    val roomName: String = name.orEmpty()

    val isRoom: Boolean = openSearchBar

    /** A profile with a pending chat invite opens with the permission prompt. */
    val isShowPermission: Boolean get() = isPendingProfile
}
