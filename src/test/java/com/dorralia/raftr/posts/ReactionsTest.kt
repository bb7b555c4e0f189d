/*
 * Checks reactions to a post against the backend. One test adds a reaction through the long-press
 * picker and takes it back with a tap. The other lists who reacted and follows one of them. Post
 * 11008 starts with a count of 2, so the shown count goes to 3 and back. The post's stored
 * reactions form an object keyed by the reacting user's pk.
 */
package com.dorralia.raftr.posts

import android.view.View
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reactions to posts and who reacted. */
@RunWith(RobolectricTestRunner::class)
class ReactionsTest {

    /**
     * A JUnit rule, so each test runs against a backend set up around it.
     */
    @get:Rule
    val server = TestBackend()

    // Job 35
    @Test
    fun reactToAPostThenTakeTheReactionBack() {
        val main = server.openPost("ada", "ada-pass-1", 11008, "Three traps every beginner falls into.")
        // A long press opens the reaction picker as a PopupWindow; the application shadow returns
        // the latest such window.
        main.findViewById<View>(R.id.post_react_image).performLongClick()
        val picker = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        picker.contentView.findViewById<View>(R.id.laugh).performClick()
        // The store changes before the screen does, so the server row is awaited first and the
        // shown count after.
        waitUntil { server.row("posts", 11008)!!["reactions"].asJsonObject.has("1") }

        assertEquals("😂", server.row("posts", 11008)!!["reactions"].asJsonObject["1"].asString)
        waitUntil { main.findViewById<TextView>(R.id.post_react_text).text.toString() == "3" }
        assertEquals("3", main.findViewById<TextView>(R.id.post_react_text).text.toString())
        assertEquals("😂", main.findViewById<TextView>(R.id.post_react_emoji).text.toString())

        // A tap on the user's own reaction takes it back.
        main.findViewById<View>(R.id.post_react_emoji).performClick()
        // Once the reaction is gone, the count returns to 2 and the emoji view is hidden.
        waitUntil { !server.row("posts", 11008)!!["reactions"].asJsonObject.has("1") }
        assertFalse(server.row("posts", 11008)!!["reactions"].asJsonObject.has("1"))
        waitUntil { main.findViewById<TextView>(R.id.post_react_text).text.toString() == "2" }
        assertEquals("2", main.findViewById<TextView>(R.id.post_react_text).text.toString())
        assertFalse(main.findViewById<View>(R.id.post_react_emoji).isShown)
    }

    // Job 36
    @Test
    fun seeWhoReactedAndFollowOne() {
        val main = server.openPost("ada", "ada-pass-1", 11008, "Three traps every beginner falls into.")
        click(main, R.id.reactions_click)
        waitUntil { shownTexts(main).containsAll(listOf("Cleo Demo", "Ben Example")) }
        // The button must read follow before the click, so a user who is already followed fails
        // this test.
        followButton(main, "Cleo Demo").apply { assertEquals(main.getString(R.string.follow), text.toString()) }.performClick()
        // The click must add pk 3 to the following array of user 1, the signed-in user.
        waitUntil { 3 in server.row("users", 1)!!["following"].asJsonArray.map { it.asInt } }

        assertTrue(3 in server.row("users", 1)!!["following"].asJsonArray.map { it.asInt })
        waitUntil { followButton(main, "Cleo Demo").text == main.getString(R.string.following) }
        assertEquals(main.getString(R.string.following), followButton(main, "Cleo Demo").text.toString())
    }

    /**
     * The button is looked up in the parent of the name's TextView, so both must share the same
     * row layout.
     */
    private fun followButton(main: android.app.Activity, name: String): TextView =
        (allViews(main).first { it is TextView && it.text == name && it.isShown }.parent as View).findViewById(R.id.member_follow_button)
}
