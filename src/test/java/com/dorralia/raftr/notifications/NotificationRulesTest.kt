/*
 * Checks backend rules for notifications, preferences and accounts by calling the app's own API
 * service and Koin-provided repositories directly, with no screens involved. A TestBackend rule
 * serves the data, and the @Before step stores a session for one seeded member, so every call is
 * made as that member. Results are judged by HTTP codes, response bodies and rows read back from
 * the backend's store.
 */
package com.dorralia.raftr.notifications

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.body.DeleteBody
import com.dorralia.raftr.api.entities.body.TestTokenBody
import com.dorralia.raftr.notificationSettings.NotificationSettingsRepository
import com.dorralia.raftr.notificationtroubleshoot.NotificationsTroubleshootClient
import com.dorralia.raftr.repository.chatRooms.ChatRoomsRepository
import com.dorralia.raftr.repository.notifications.NotificationsRepository
import com.dorralia.raftr.repository.user.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The rules behind notifications and settings, through the app's own clients against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {

    @get:Rule
    val server = TestBackend()

    /**
     * A getter, so the instance is fetched at each use rather than once when the test class is
     * built.
     */
    private val api get() = RaftrApiService.getInstance()

    /**
     * Resolves a dependency from the global Koin container by its reified type, so each test uses
     * the same repository the app itself gets.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @Before
    fun logIn() = server.storeSession("ada@northfield.example", "ada-pass-1")

    /**
     * Fetches one page synchronously with blockingFirst and returns its notification pks paired
     * with the next-page link, which is null on the last page.
     */
    private fun pks(page: Int, limit: Int, community: Int? = null, category: String? = null) =
        api.getNotifications(page, limit, community, category).blockingFirst().let { it.result.map { n -> n.pk } to it.links.next }

    @Test
    fun notificationsAreTheCallersOwnNewestFirstFilteredAndPaged() {
        val (first, next) = pks(1, 3)
        assertEquals(listOf(18001, 18003, 18002), first)
        assert(next != null)
        // Page 3 of size 3 holds two rows and no next link, so this member has 3 + 3 + 2 = 8
        // notifications in all.
        assertEquals(listOf(3, 18004) to null, pks(3, 3))
        assertEquals(listOf(18003, 4), pks(1, 20, community = 2).first)
        assertEquals(listOf(18003), pks(1, 20, category = "raft_updates").first)
        // Community 1 with raft_updates is empty although each filter alone returns rows, so the
        // two filters must both match.
        assertEquals(emptyList<Int>(), pks(1, 20, community = 1, category = "raft_updates").first)
    }

    @Test
    fun onlyTheOwnNotificationsCanBeOpened() = runBlocking {
        val repository = koin<NotificationsRepository>()
        // The click endpoint answers 404 for notification 5 and 200 for 2, and only row 2 ends up
        // viewed.
        assertEquals(404, repository.sendNotificationClick("${server.backend.url()}/api/notification/5/click/").code())
        assertEquals(200, repository.sendNotificationClick("${server.backend.url()}/api/notification/2/click/").code())
        val rows = server.backend.store().all("notifications").map { it.asJsonObject }.associateBy { it["pk"].asInt }
        assert(rows.getValue(2)["viewed"].asBoolean && !rows.getValue(5)["viewed"].asBoolean)
    }

    @Test
    fun aMuteWithoutAnEndLastsUntilLiftedAndChannelsNeedMembership() = runBlocking {
        val settings = koin<NotificationSettingsRepository>()
        // An empty end string gives a fixed far-future mutedUntil, while a call without an end
        // clears it to null.
        assertEquals("9999-12-31T00:00:00.000Z", settings.editNotificationPreference(18201, 4, "").body()!!.mutedUntil)
        assertNull(settings.editNotificationPreference(18201, 1).body()!!.mutedUntil)
        assertEquals(403, koin<ChatRoomsRepository>().getChannelPreferences("2").code())
        assertEquals(200, koin<ChatRoomsRepository>().getChannelPreferences("1").code())
    }

    @Test
    fun accountRules() = runBlocking {
        val users = koin<UserRepository>()
        // Blocking pk 1, the logged-in member, is refused with 400, as are an empty test-push
        // token and an empty community list for deletion.
        assertEquals(400, users.blockUser("1").code())
        assertEquals(400, koin<NotificationsTroubleshootClient>().api.sendTestPush(TestTokenBody("")).code())
        assertEquals(400, users.deleteAccount(DeleteBody(emptyList())).code())
        assertEquals(listOf(1), users.deleteAccount(DeleteBody(listOf(2))).body()!!.communities.map { it.pk })
        users.deleteAccount(DeleteBody(listOf(1)))
        // After the account is deleted, the stored session no longer authorizes, so the next call
        // gets 401.
        assertEquals(401, users.blockUser("2").code())
    }
}
