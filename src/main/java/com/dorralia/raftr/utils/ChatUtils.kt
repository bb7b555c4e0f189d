package com.dorralia.raftr.utils

import android.text.TextUtils
import com.dorralia.raftr.api.entities.Room
import java.util.Locale

object ChatUtils {

    /**
     * Helper function that gets ChatRoom name based on type of room
     *
     * @param room : room entity
     * @return room name
     */
    fun getChatRoomName(room: Room): String {
        val name = room.name.orEmpty()
        // A null or empty room name falls back to a name built from the member preview.
        return if (!TextUtils.isEmpty(name)) {
            // A room named "general" in any letter case that belongs to a raft shows the raft's
            // name instead.
            if (name.lowercase(Locale.getDefault()) == "general" && room.raft != null) {
                room.raft!!.name!!
            } else name
        } else EntityUtils.getGroupRoomName(room.memberPreview)!!
    }

}
