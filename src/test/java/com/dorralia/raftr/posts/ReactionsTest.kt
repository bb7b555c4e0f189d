package com.dorralia.raftr.posts

import android.view.View
import android.widget.TextView
import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reactions to posts and who reacted. */
@RunWith(RobolectricTestRunner::class)
class ReactionsTest {

    @get:Rule
    val server = TestBackend()

    // Job 35
    @Test
    fun reactToAPostThenTakeTheReactionBack() {
        val main = server.openPost("ada", "ada-pass-1", 11008, "Three traps every beginner falls into.")
        main.findViewById<View>(R.id.post_react_image).performLongClick()
        val picker = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        picker.contentView.findViewById<View>(R.id.laugh).performClick()
        waitUntil { server.row("posts", 11008)!!["reactions"].asJsonObject.has("1") }

        assertEquals("😂", server.row("posts", 11008)!!["reactions"].asJsonObject["1"].asString)
        assertEquals("3", main.findViewById<TextView>(R.id.post_react_text).text.toString())
        assertEquals("😂", main.findViewById<TextView>(R.id.post_react_emoji).text.toString())

        // A tap on the user's own reaction takes it back.
        main.findViewById<View>(R.id.post_react_emoji).performClick()
        waitUntil { !server.row("posts", 11008)!!["reactions"].asJsonObject.has("1") }
        assertFalse(server.row("posts", 11008)!!["reactions"].asJsonObject.has("1"))
        waitUntil { main.findViewById<TextView>(R.id.post_react_text).text.toString() == "2" }
        assertEquals("2", main.findViewById<TextView>(R.id.post_react_text).text.toString())
        assertFalse(main.findViewById<View>(R.id.post_react_emoji).isShown)
    }
}
