package com.dorralia.raftr.chat

import com.dorralia.raftr.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chatting in a raft channel: its messages, sending, replying, editing and the message actions. */
@RunWith(RobolectricTestRunner::class)
class ChannelChatTest {

    @get:Rule
    val server = TestBackend()

    // Job 73
    @Test
    fun chatInAChannelSendsRepliesAndEdits() {
        server.openApp("notification_message_room" to "13001")
        waitToSee("Is the Dragon still on the list?")

        sendChatText("Thursday works for me.")
        waitToSee("Thursday works for me.")

        viewWithText("Is the Dragon still on the list?").performLongClick()
        waitToSee("Reply")
        tap("Reply")
        waitToSee("Cleo Demo: Is the Dragon still on the list?")
        sendChatText("Yes, the Dragon stays.")
        waitToSee("Yes, the Dragon stays.")

        viewWithText("Yes, the Dragon stays.").performLongClick()
        waitToSee("Edit")
        tap("Edit")
        sendChatText("Yes, the Dragon and the Najdorf stay.")
        waitToSee("Yes, the Dragon and the Najdorf stay.")

        val mine = server.rows("messages").filter { it["chatroom_id"].asInt == 13001 && it["author_id"].asInt == 1 }
        assertTrue(mine.any { it["text"].asString == "Thursday works for me." })
        val reply = mine.single { it.has("quote_id") }
        assertEquals(13107, reply["quote_id"].asInt)
        assertEquals("Yes, the Dragon and the Najdorf stay.", reply["text"].asString)
        assertTrue(reply["edited"].asBoolean)
    }
}
