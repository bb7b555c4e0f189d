package com.dorralia.raftr.feeds

import com.dorralia.raftr.TestBackend
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeMain()

    // Job 18
    @Test
    fun homeDashboardShowsTimelyContentAndChatUpdates() {
        val main = openMain(server)
        assertShown(main, "Board 3 is free tonight.")
        val texts = allTexts(main)
        assertTrue(texts.toString(), "Friday Blitz Night" in texts)
        assertTrue(texts.toString(), "Outdoor movie screening" in texts)
        assertTrue(texts.toString(), "Notes from today are up." in texts)
    }

    // Job 19
    @Test
    fun chatUpdatesFilteredToDirectMessages() {
        val main = openMain(server)
        assertShown(main, "Board 3 is free tonight.")
        tap(main, "Filter by")
        tap(main, "Direct messages")
        assertShown(main, "Coming on Friday?")
        waitUntil { "Board 3 is free tonight." !in allTexts(main) }
        val texts = allTexts(main)
        assertFalse(texts.toString(), "Board 3 is free tonight." in texts)
    }
}
