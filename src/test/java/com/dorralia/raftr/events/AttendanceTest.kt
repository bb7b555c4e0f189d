package com.dorralia.raftr.events

import com.dorralia.raftr.R
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.feeds.assertShown
import com.dorralia.raftr.feeds.tap
import com.dorralia.raftr.feeds.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    // Job 110
    @Test
    fun adminChecksTwoPendingMembersInAtOnce() {
        val main = openAs(server, "leo")
        openEvent(main, "Go Puzzle Night")
        assertShown(main, main.getString(R.string.checked_in_count, 1))
        tap(main, "View attendees")
        assertShown(main, main.getString(R.string.pending))
        assertShown(main, "Nia Stone")
        tap(main, "Nia Stone")
        tap(main, "Pia Sente")
        assertShown(main, main.resources.getQuantityString(R.plurals.attendees_selected, 2, 2))
        tap(main, main.getString(R.string.check_in))
        waitUntil { server.checkIns(14001).size == 3 }
        assertEquals(mapOf(14001 to "Admin", 14006 to "Admin"),
            server.checkIns(14001).filterKeys { it != 14003 }.mapValues { it.value["check_in_method"].asString })
        assertShown(main, main.resources.getQuantityString(R.plurals.attendees_checked_in, 2, 2))
    }
}
