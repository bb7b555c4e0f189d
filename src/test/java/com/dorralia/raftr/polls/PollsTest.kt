/*
 * Exercises voting, voter lists, custom options and option review on the feed, on a poll's own
 * screen, in a channel's chat and in its list of polls, all through taps on the running app. Each
 * result is checked both in the texts the app shows and in the poll JSON the test backend holds,
 * which poll and votes read afresh on each call. The main screen is closed after each test.
 */
package com.dorralia.raftr.polls

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
import com.dorralia.raftr.activities.PollVotesActivity
import com.dorralia.raftr.follow
import com.dorralia.raftr.visibleTexts
import com.dorralia.raftr.waitFor
import com.dorralia.raftr.feeds.allTexts
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.closeMain
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import com.dorralia.raftr.rafts.takePhoto
import com.dorralia.raftr.rafts.type
import com.dorralia.raftr.chat.openApp
import com.dorralia.raftr.chat.tap
import com.dorralia.raftr.chat.viewWithText
import com.dorralia.raftr.chat.waitToSee
import com.dorralia.raftr.feeds.texts
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PollsTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    /** A poll as the backend holds it. */
    private fun poll(pk: Int) = server.backend.store().all("posts").map { it.asJsonObject }
        .first { it.has("poll") && it.getAsJsonObject("poll").get("pk").asInt == pk }.getAsJsonObject("poll")

    /** The voters of each option of a poll, as the backend holds them. */
    private fun votes(pollPk: Int) =
        poll(pollPk).getAsJsonObject("votes").entrySet().associate { it.key to it.value.asJsonArray.map { v -> v.asInt } }

    // Job 122
    @Test
    fun voteAndRemoveTheVoteOnAFeedPoll() {
        val main = postsTab(server)
        // Tapping an option name in the feed votes for it; the row's count reaching 2 votes shows
        // the vote was recorded.
        tap(main, "Round robin")
        main.rowShows("Next tournament format?", "2 votes")
        // After the tap, only voter pk 1 sits under option 2.
        assertEquals(listOf(1), votes(1)["2"])
        // The row argument limits the tap to this poll's row, so a Remove vote button on another
        // row is not hit.
        tap(main, "Remove vote", main.row("Next tournament format?"))
        main.rowShows("Next tournament format?", "1 vote")
        // Removing the vote leaves an empty list under option 2, not a missing key.
        assertEquals(emptyList<Int>(), votes(1)["2"])

        // The poll's own screen
        tap(main, "Next tournament format?")
        assertShown(main, "Everyone sees the votes.")
        assertEquals(R.id.isolatedViewFragment, main.currentDestination())
        tap(main, "Swiss")
        assertShown(main, "2 votes")
        // On the poll's own screen, voting Swiss adds pk 1 after the existing voter 2 in option 1.
        assertEquals(listOf(2, 1), votes(1)["1"])
    }

    // Job 124
    @Test
    fun seeWhoVotedForAnOption() {
        val main = postsTab(server)
        tap(main, "Club T-shirt colour?")
        assertShown(main, "Everyone sees the votes.")
        tap(main, "Navy")
        val votes = follow(main, PollVotesActivity::class.java)
        waitFor { "Cleo Demo" in visibleTexts(votes) }
        // The votes screen shows the option, its count and then exactly these two voters, in this
        // order.
        assertEquals(listOf("Navy", "2 votes", "Ben Example", "Cleo Demo"), visibleTexts(votes))

        // In a channel's chat, a poll's "View 1 vote" opens who voted, first option first.
        closeMain()
        // Reopens the app from a notification extra naming room 13003, which brings up that chat.
        val chat = server.openApp("notification_message_room" to "13003")
        waitToSee("Which puzzle this week?")
        var card = viewWithText("Which puzzle this week?")
        // Climbs from the question's text until an ancestor holds poll_votes, which marks the poll
        // card; if none does, the parent cast fails.
        while (card.findViewById<View>(R.id.poll_votes) == null) card = card.parent as View
        card.findViewById<View>(R.id.poll_votes).performClick()
        // Rereads the latest dialog's texts on every call while it shows, or gives an empty list,
        // because the sheet fills in after the click.
        val sheet = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::texts).orEmpty() }
        waitUntil { "Cleo Demo" in sheet() }
        assertTrue(sheet().toString(), sheet().containsAll(listOf("Mate in two", "Endgame study", "Cleo Demo")))
        assertTrue(rotateClosesTheSheet(chat, "Mate in two"))
    }

    // Job 125
    @Test
    fun addAnOtherOptionWithAPhoto() {
        val main = postsTab(server)
        tap(main, "Add custom option", main.row("Snack for the next meetup?"))
        main.type("Bagels")
        takePhoto(main)
        tap(main, "Submit")
        // Once submitted, the third option is stored unapproved with a .jpg image, and the
        // submitter's pk 1 is already listed under its pk.
        check(waitUntil { poll(15002).getAsJsonArray("options").size() == 3 })
        val option = poll(15002).getAsJsonArray("options")[2].asJsonObject
        assertEquals("Bagels", option["text"].asString)
        assertEquals(false, option["is_approved"].asBoolean)
        assertTrue(option["image"].asJsonObject["url"].asString.endsWith(".jpg"))
        assertEquals(listOf(1), votes(15002)[option["pk"].asString])
        // Reopens the custom-option sheet only to check that turning the device closes it.
        tap(main, "Add custom option", main.row("Snack for the next meetup?"))
        assertTrue(rotateClosesTheSheet(main, main.getString(R.string.add_your_option)))
    }

    // Job 126
    @Test
    fun pollOwnerApprovesAndDeletesPendingOptions() {
        val main = postsTab(server)
        tap(main, "Where should we play in spring?")
        assertShown(main, "Edit")
        tap(main, "Edit")
        // The edit view must show no text starting "The limit of" before any option is approved.
        assertTrue(allTexts(main).toString(), allTexts(main).none { it.startsWith("The limit of") })
        // listRow climbs from the shown text to its RecyclerView row, so only that option's
        // Approve button is tapped.
        tap(main, "Approve", main.listRow("Park pavilion"))
        // The second stored option turning approved shows the approval reached the backend.
        check(waitUntil { poll(15003).getAsJsonArray("options")[1].asJsonObject["is_approved"].asBoolean })
        // After approving, Edit is shown and tapped again before deleting.
        assertShown(main, "Edit")
        tap(main, "Edit")
        tap(main, "Delete", main.listRow("Rooftop"))
        // Deleting Rooftop leaves two stored options; the screen then drops it and keeps Park
        // pavilion.
        check(waitUntil { poll(15003).getAsJsonArray("options").size() == 2 })
        check(waitUntil { "Rooftop" !in allTexts(main) }) { allTexts(main) }
        assertShown(main, "Park pavilion")
    }

    // Job 123
    @Test
    fun voteOnAPollInAChannelsChat() {
        server.openApp("notification_message_room" to "13003")
        waitToSee("Which puzzle this week?")
        tap("Endgame study")
        // Voter pk 1 under option 15501 of poll 15500 confirms the tap in the chat card was a
        // vote.
        check(waitUntil { votes(15500)["15501"] == listOf(1) }) { votes(15500) }
        waitToSee("2 votes")
    }

    /**
     * Lists every view under root, depth first, each parent before its children.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    // Job 127
    @Test
    fun browseAllPollsOfAChannelAndVote() {
        val main = server.openApp("notification_message_room" to "13003")
        waitToSee("Mate in two: find it.")
        // Clicks the first shown view with this id, skipping hidden views that share it.
        views(main.window.decorView).first { it.id == R.id.info_button && it.isShown }.performClick()
        waitToSee("A puzzle a day.")
        views(main.window.decorView).first { it.id == R.id.see_all_polls_button && it.isShown }.performClick()
        // See-all opens the chat room's polls destination, where both channel polls are listed.
        check(waitUntil { main.currentDestination() == R.id.chatRoomPollsFragment })
        waitToSee("Solve together on Friday?")
        waitToSee("Which puzzle this week?")
        tap("Not this week")
        // Voter pk 1 under option 15503 of poll 15501 confirms the vote cast from the list.
        check(waitUntil { votes(15501)["15503"] == listOf(1) }) { votes(15501) }
        waitToSee("2 votes")
    }
}
