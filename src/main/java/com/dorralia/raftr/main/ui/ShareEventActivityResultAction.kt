/*
 * Turns an activity result into opening a group chat. On success it reads a Room from the intent's
 * "room" extra and hands MainActivity a StartGroupChatScreenEvent built from that room's pk
 * (converted to Int) and its chat room name from ChatUtils.
 */
package com.dorralia.raftr.main.ui

import android.content.Intent
import com.dorralia.raftr.api.entities.Room
import com.dorralia.raftr.events.home.StartGroupChatScreenEvent
import com.dorralia.raftr.utils.ChatUtils

internal class ShareEventActivityResultAction(
    private val activity: MainActivity
) : (Boolean, Intent?) -> Unit {

    override fun invoke(isOk: Boolean, intent: Intent?) {
        if (isOk) {
            // A false result, a null intent, or a missing or null "room" extra ends here with no
            // call to the activity.
            intent?.let { data ->
                val room = data.getSerializableExtra("room") as Room?
                room?.also {
                    activity.onStartGroupChat(
                        StartGroupChatScreenEvent(
                            room.pk.toInt(),
                            ChatUtils.getChatRoomName(room),
                            true,
                            null
                        )
                    )
                }
            }
        }
    }
}
