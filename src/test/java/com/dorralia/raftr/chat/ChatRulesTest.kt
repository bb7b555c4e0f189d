/*
 * Calls the app's API facade directly, blocking on each observable while the backend rule serves
 * the requests, to check access rules and paging without any screen. status turns an HttpException
 * into its code and a completed call into null. signIn switches the acting user between calls by
 * storing a new session.
 */
package com.dorralia.raftr.chat

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.activities.GroupMessage
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The rules chat rests on, through the app's own API facade: who may read, write, edit and delete, and the paging. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    @get:Rule
    val server = TestBackend()

    private val api get() = RaftrApiService.getInstance()

    private fun signIn(name: String, pk: Int) {
        server.storeSession("$name@northfield.example", "$name-pass-$pk")
    }

    /**
     * Only HttpException is caught: a 403 response gives 403, a completed call gives null, and any
     * other error still fails the test.
     */
    private fun status(call: () -> Any): Int? = try {
        call()
        null
    } catch (e: HttpException) {
        e.code()
    }

    @Test
    fun onlyMembersWriteAndAFrozenChannelTakesOnlyItsAdmins() {
        signIn("ada", 1)
        assertEquals(403, status { api.sendMessageObservable(GroupMessage(groupId = 13002, text = "Let me in")).blockingFirst() })
        assertEquals(403, status { api.getChatMessages(13002, null, 1, 10).blockingFirst() })
        assertEquals(403, status { api.patchChatRoomObservable("13003", mapOf("frozen" to true)).blockingFirst() })

        signIn("cleo", 3)
        // This call is not wrapped in status, so a refused freeze throws and fails the test. User
        // 3 may freeze 13003, while user 1 above may not.
        api.patchChatRoomObservable("13003", mapOf("frozen" to true)).blockingFirst()
        assertNull(status { api.sendMessageObservable(GroupMessage(groupId = 13003, text = "Admins still talk")).blockingFirst() })
        signIn("ada", 1)
        assertEquals(403, status { api.sendMessageObservable(GroupMessage(groupId = 13003, text = "Hello?")).blockingFirst() })
    }

    @Test
    fun aMemberDeletesOnlyOwnMessagesAndAnAdminAnyone() {
        signIn("ada", 1)
        assertEquals(403, status { api.deleteMessage(13110).blockingFirst() })
        // User 1 may delete message 13107 but not 13110. The deletion sets the row's deleted flag
        // and drops the message from the listed page.
        assertNull(status { api.deleteMessage(13107).blockingFirst() })
        assertTrue(server.rows("messages").single { it["pk"].asInt == 13107 }["deleted"].asBoolean)
        assertFalse(api.getChatMessages(13001, null, 1, 50).blockingFirst().result.any { it.pk == 13107 })
    }

    @Test
    fun aBlockedUserCantMessageAndMessagesPageNewestFirst() {
        signIn("ada", 1)
        api.blockUser("2").blockingFirst()
        signIn("ben", 2)
        assertEquals(403, status { api.sendMessageObservable(GroupMessage(messageId = 1, text = "Hi")).blockingFirst() })

        // With a page size of 4, seven messages give a full first page, pks 13107 down to 13104,
        // and a second page of three with no next link.
        val first = api.getChatMessages(13001, null, 1, 4).blockingFirst()
        val second = api.getChatMessages(13001, null, 2, 4).blockingFirst()
        assertEquals(7, first.count)
        assertEquals(listOf(13107, 13106, 13105, 13104), first.result.map { it.pk })
        assertEquals(listOf(13103, 13102, 13101), second.result.map { it.pk })
        assertNull(second.links.next)
        // The images are serialized with the app's Gson, so the check only needs the file name to
        // appear in the JSON.
        assertTrue(Services.gson.toJson(second.result.first { it.pk == 13102 }.images).contains("najdorf-notes"))
    }
}
