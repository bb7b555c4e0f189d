/*
 * Checks the backend's permission and validation rules for posts, pins, reactions and
 * announcements by calling the app's own repositories and API service directly, without any
 * screens. Repositories are fetched from the Koin context each time they are used. signedIn stores
 * a session for the given user, then runs a suspend block with runBlocking, so the calls inside
 * that block run under that user's stored session. Responses come in three shapes. RaftrResponse
 * results are reduced to a status by code. Retrofit responses are read with code() or body(). The
 * legacy RxJava call in remove turns an HttpException into its status.
 */
package com.dorralia.raftr.posts

import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.api.RaftrApiService
import com.dorralia.raftr.api.entities.body.SharePostAnnouncementBody
import com.dorralia.raftr.common.RaftrResponse
import com.dorralia.raftr.composer.AnnouncementComposerRepository
import com.dorralia.raftr.composer.PostComposerRepository
import com.dorralia.raftr.composer.entities.PostBody
import com.dorralia.raftr.main.ui.MainRepository
import com.dorralia.raftr.repository.post.PostRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import retrofit2.adapter.rxjava2.HttpException

/** The rules behind the post jobs, through the app's repositories against the backend. */
@RunWith(RobolectricTestRunner::class)
class PostRulesTest {

    @get:Rule
    val server = TestBackend()

    /**
     * These are getters rather than fields, so the Koin lookup happens on each use and not when
     * the test class is built.
     */
    private val composer get() = GlobalContext.get().get<PostComposerRepository>()
    private val main get() = GlobalContext.get().get<MainRepository>().api
    private val announcements get() = GlobalContext.get().get<AnnouncementComposerRepository>()
    private val posts get() = GlobalContext.get().get<PostRepository>()

    /**
     * Calls can nest: an inner signedIn replaces the stored session, and later calls in the outer
     * block then run as the inner user. Here nesting happens only at a block's last call.
     */
    private fun <T> signedIn(name: String, password: String, block: suspend () -> T): T {
        server.storeSession("$name@northfield.example", password)
        return runBlocking { block() }
    }

    /**
     * Only the Pair shape carries a status code; any other RaftrResponse counts as 200. For
     * example, a Pair holding 403 gives 403, and any other result gives 200.
     */
    private fun code(response: RaftrResponse<*>) = (response as? RaftrResponse.Pair)?.code ?: 200

    @Test
    fun membersPostWhereTheRaftLetsThemAndOnlyAuthorsEditOrDelete() {
        // Gus isn't in Chess Club; Ada isn't in Hiking Crew; a post needs a title or a text.
        assertEquals(403, signedIn("gus", "gus-pass-6") { code(composer.createPost(PostBody(1, "Hi", "there"))) })
        assertEquals(403, signedIn("ada", "ada-pass-1") { code(composer.createPost(PostBody(2, "Hi", "there"))) })
        assertEquals(400, signedIn("ada", "ada-pass-1") { code(composer.createPost(PostBody(1, "", ""))) })
        // Cross-posts go only to rafts the author belongs to.
        assertEquals(403, signedIn("ada", "ada-pass-1") { code(composer.createPost(PostBody(1, "Hi", "there").apply { crosspostedRaftIds = arrayListOf(2) })) })
        // A repost of a post of another community's private raft isn't found.
        assertEquals(404, signedIn("ben", "ben-pass-2") { code(composer.createPost(PostBody(1, null, "Look").apply { repostId = 6 })) })

        // Cleo co-leads Chess Club, yet neither edits nor deletes Ada's post; Ada does both.
        signedIn("cleo", "cleo-pass-3") {
            assertEquals(403, code(composer.updatePost(11003, PostBody(1, "Mine now", "x"))))
            // Deletion goes through MainRepository's api, whose Retrofit response exposes code()
            // directly, unlike the RaftrResponse that the composer repository returns.
            assertEquals(403, main.deletePost("11003").code())
        }
        signedIn("ada", "ada-pass-1") {
            // With raft and title null, only the text is sent for update; a successful delete
            // answers 204.
            assertEquals(200, code(composer.updatePost(11003, PostBody(null, null, "Thursdays too"))))
            assertEquals(204, main.deletePost("11003").code())
        }
        assertEquals(null, server.row("posts", 11003))
    }

    @Test
    fun onlyLeadersRemovePostsAndPinThemWithANoteOfAtMostAHundredCharacters() {
        signedIn("ada", "ada-pass-1") {
            assertEquals(403, main.pinPost(mapOf("post_id" to 1, "raft_id" to 1)).code())
            assertEquals(403, remove(1))
        }
        signedIn("ben", "ben-pass-2") {
            // Ben's removal of another member's post succeeds, which the remove helper reports as
            // 200.
            assertEquals(200, remove(11003))
            val pin = main.pinPost(mapOf("post_id" to 1, "raft_id" to 1)).body()!!
            // Pinning the same post a second time is refused with 400.
            assertEquals(400, main.pinPost(mapOf("post_id" to 1, "raft_id" to 1)).code())
            // 101 characters is one over the hundred-character limit, so the update is refused
            // with 400.
            assertEquals(400, main.updatePinNote(pin.pk!!, mapOf("comment" to "x".repeat(101))).code())
            assertEquals("Read this first", main.updatePinNote(pin.pk!!, mapOf("comment" to "Read this first")).body()!!.comment)
            // The note shows both on the post's pins and in the raft's pinned-posts list.
            assertEquals(listOf("Read this first"), main.getPost("1").body()!!.pins!!.map { it.comment })
            assertEquals(listOf(1), posts.fetchRaftPinnedPosts(1).body()!!.result.map { it.pk })
            // Sending a null comment clears the note.
            assertEquals(null, main.updatePinNote(pin.pk!!, mapOf("comment" to null)).body()!!.comment)
            assertEquals(204, main.unpinPost(pin.pk!!).code())
            assertEquals(0, main.getPost("1").body()!!.pins!!.size)
        }
    }

    @Test
    fun oneReactionAUserAndOnlyTheirOwnGroupIsTakenBack() = signedIn("ada", "ada-pass-1") {
        // Ada's second reaction replaces her first, since each user holds one reaction, so her
        // heart moves to a thumbs up.
        main.reactToPost(11008, mapOf("reaction" to "❤️"))
        val changed = main.reactToPost(11008, mapOf("reaction" to "👍")).body()!!
        // After the change the groups are 👍 1 (Ada's), 👏 1 and ❤️ 1, from three reacting users in
        // all.
        assertEquals(listOf("👍" to 1, "👏" to 1, "❤️" to 1), changed.reactions.map { it.group to it.count })
        assertEquals(3, changed.reactionsUserCount)
        // Ada no longer holds ❤️, so taking it back returns 404, even though that group still
        // exists.
        assertEquals(404, main.removePostReaction(11008, "❤️").code())
        // Taking back her own 👍 removes that group, leaving 👏 and ❤️.
        assertEquals(listOf("👏", "❤️"), main.removePostReaction(11008, "👍").body()!!.reactions.map { it.group })
        assertEquals(403, signedIn("gus", "gus-pass-6") { main.reactToPost(11008, mapOf("reaction" to "❤️")).code() })
    }

    @Test
    fun leadersSendAtMostThreeAnnouncementsADay() = signedIn("ada", "ada-pass-1") {
        // A fixed future day keeps the daily count apart from the real date the test runs on.
        val day = "2030-01-15T09:00:00.000Z"
        // Announces post 11001 with the given text on that day, with the last three arguments
        // passed as null.
        val announce = { text: String -> SharePostAnnouncementBody("11001", text, day, null, null, null) }
        // The remaining count for that day starts at 3 and reaches 0 after three 201 responses; a
        // fourth announcement is then refused with 403.
        assertEquals(3, announcements.getRemainingAnnouncements(1, day).body())
        repeat(3) { assertEquals(201, announcements.sharePostWithAnnouncement(announce("Reminder $it")).code()) }
        assertEquals(0, announcements.getRemainingAnnouncements(1, day).body())
        assertEquals(403, announcements.sharePostWithAnnouncement(announce("One more")).code())
        // Ada doesn't lead Chess Club.
        assertEquals(403, announcements.sharePostWithAnnouncement(SharePostAnnouncementBody("1", "Hi", "2030-01-16T09:00:00.000Z", null, null, null)).code())
    }

    /** A leader's removal of post [pk] with the app's legacy call; its HTTP status. */
    private fun remove(pk: Int): Int = runCatching { RaftrApiService.getInstance().removePost(pk, mapOf("reason" to "Off-topic")).blockingFirst(); 200 }
        .getOrElse { (it as HttpException).code() }
}
