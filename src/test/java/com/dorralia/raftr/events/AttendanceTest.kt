/*
 * Drives the attendance screens of an event under Robolectric against a TestBackend rule, signed
 * in as Leo, and checks both the screen and the check-in records the backend keeps for each event.
 * The tests check in two selected pending members, scan attendees' pass codes through
 * QRScanActivity, remove a check-in, check two attendees out, and search both tabs. The attendance
 * ViewPager's page 0 holds pending attendees and page 1 holds checked-in ones. checkedInList and
 * pendingList reach those pages' views. closeAll runs after every test.
 */
package com.dorralia.raftr.events

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.dorralia.raftr.R
import com.dorralia.raftr.adapters.HomeViewPagerAdapter
import com.dorralia.raftr.feeds.texts
import com.dorralia.raftr.main.ui.MainActivity
import com.dorralia.raftr.views.SearchBarView
import com.dorralia.raftr.activities.QRScanActivity
import com.dorralia.raftr.feeds.allTexts
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import com.dorralia.raftr.TestBackend
import com.dorralia.raftr.rotateClosesTheSheet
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

    /**
     * server.checkIns(event pk) maps each user pk to that user's check-in record, whose fields are
     * read by name.
     */
    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    // Job 110
    @Test
    fun adminChecksTwoPendingMembersInAtOnce() {
        val main = openAs(server, "leo")
        openEvent(main, "Go Puzzle Night")
        // Two members (14003 and 14006, as the removal test shows) are already checked in before
        // anything changes.
        assertShown(main, main.getString(R.string.checked_in_count, 2))
        tap(main, "View attendees")
        assertShown(main, main.getString(R.string.pending))
        assertShown(main, "Nia Stone")
        tap(main, "Nia Stone")
        tap(main, "Milo Tenuki")
        assertShown(main, main.resources.getQuantityString(R.plurals.attendees_selected, 2, 2))
        tap(main, main.getString(R.string.check_in))
        // Two records existed, so four means both new check-ins have reached the backend.
        waitUntil { server.checkIns(14001).size == 4 }
        assertEquals(mapOf(14001 to "Admin", 14005 to "Admin"),
            server.checkIns(14001).filterKeys { it in setOf(14001, 14005) }.mapValues { it.value["check_in_method"].asString })
        assertShown(main, main.resources.getQuantityString(R.plurals.attendees_checked_in, 2, 2))
    }

    // Job 111
    @Test
    fun adminScansTwoAttendeesPassesOneAfterTheOther() {
        val main = openAs(server, "leo")
        openEvent(main, "Go Puzzle Night")
        tap(main, "View attendees")
        assertShown(main, main.getString(R.string.label_scan_attendee_code))
        tap(main, main.getString(R.string.label_scan_attendee_code))
        val scanScreen = startNext(main, QRScanActivity::class.java)
        // The scanned URL ends in the user pk, so 14004 checks in Lena.
        scanPass(scanScreen, "https://northfield.example/profile/14004")
        assertShown(scanScreen, main.getString(R.string.checked_in_member, "Lena Joseki"))
        // The scan screen stays open, and continuing lets the next pass be read.
        tap(scanScreen, main.getString(R.string.label_continue_scanning))
        scanPass(scanScreen, "https://northfield.example/profile/14005")
        assertShown(scanScreen, main.getString(R.string.checked_in_member, "Milo Tenuki"))
        tap(scanScreen, main.getString(R.string.label_close_camera))
        // Closing the camera finishes the scan screen.
        assertTrue(scanScreen.isFinishing)

        assertEquals(mapOf(14004 to "QR_Scan", 14005 to "QR_Scan"),
            server.checkIns(14001).filterKeys { it in 14004..14005 }.mapValues { it.value["check_in_method"].asString })
        // Robolectric does not deliver the scan screen's result on its own, so it is handed to
        // main by hand before the pending list is checked.
        shadowOf(main).receiveResult(scanScreen.intent, shadowOf(scanScreen).resultCode, shadowOf(scanScreen).resultIntent)
        waitUntil { "Lena Joseki" !in allTexts(main) }
        // The message lists every text on screen if the check fails. Nia is still pending and both
        // scanned members have left the list.
        assertTrue(allTexts(main).toString(), "Nia Stone" in allTexts(main) && "Milo Tenuki" !in allTexts(main))
        tap(main, main.getString(R.string.label_scan_attendee_code))
        val next = startNext(main, QRScanActivity::class.java)
        scanPass(next, "https://northfield.example/profile/14001")
        assertShown(next, main.getString(R.string.checked_in_member, "Nia Stone"))
        // A fresh scan screen checks Nia in. rotateClosesTheSheet, given her confirmation text,
        // must then report true.
        assertTrue(rotateClosesTheSheet(next, main.getString(R.string.checked_in_member, "Nia Stone")))
    }

    // Job 112
    @Test
    fun adminSeesWhoCheckedInAndRemovesACheckIn() {
        val main = openAs(server, "leo")
        openEvent(main, "Go Puzzle Night")
        tap(main, "View attendees")
        // This switches to the second tab, where the checked-in members are listed.
        tap(main, main.getString(R.string.checked_in))
        assertShown(main, "Pia Sente")
        assertShown(main, "Kai Atari")
        tap(main, "Pia Sente")
        tap(main, main.getString(R.string.label_remove_check_in))
        // The same label is tapped a second time before the backend drops Pia's record (14006).
        tap(main, main.getString(R.string.label_remove_check_in))
        waitUntil { 14006 !in server.checkIns(14001) }
        // Only Kai's record (14003) is left for the event.
        assertEquals(setOf(14003), server.checkIns(14001).keys)
        waitUntil { "Pia Sente" !in texts(checkedInList(main)) }
        // Filtering by surname keeps just the two names in question, dropping any other text in
        // the list.
        assertEquals(listOf("Kai Atari"), texts(checkedInList(main)).filter { it.endsWith("Atari") || it.endsWith("Sente") })
    }

    // Job 113
    @Test
    fun adminChecksTwoAttendeesOut() {
        val main = openAs(server, "leo")
        // Go Endgame Clinic is event 14003, whose records are checked below.
        openEvent(main, "Go Endgame Clinic")
        assertShown(main, main.getString(R.string.no_one_has_checked_out_yet))
        tap(main, "View attendees")
        assertShown(main, "Kai Atari")
        tap(main, "Kai Atari")
        tap(main, "Lena Joseki")
        tap(main, main.getString(R.string.label_check_out))
        // A record gains check_out_method only once it is checked out, so a count of 2 means both
        // requests landed.
        waitUntil { server.checkIns(14003).values.count { it.has("check_out_method") } == 2 }
        assertEquals(mapOf(14003 to "Admin", 14004 to "Admin"), server.checkIns(14003).filterValues { it.has("check_out_method") }
            .mapValues { it.value["check_out_method"].asString })
        waitUntil { "Kai Atari" !in allTexts(main) }
        // Going back returns to the event page, whose counter must now read 2.
        main.onBackPressedDispatcher.onBackPressed()
        assertShown(main, main.getString(R.string.checked_out_count, 2))
    }

    // Job 114
    @Test
    fun attendanceShowsWhoIsToComeAndWhoCameAndSearchesBoth() {
        val main = openAs(server, "leo")
        openEvent(main, "Go Puzzle Night")
        assertShown(main, main.getString(R.string.checked_in_count, 2))
        tap(main, "View attendees")
        assertShown(main, "Milo Tenuki")
        // Page 0 of the pager is the pending list. It is captured once and reused after the
        // search, and requireView throws if the fragment has no view yet.
        val pendingList = (main.findViewById<ViewPager>(R.id.attendance_viewpager).adapter as HomeViewPagerAdapter).getItem(0).requireView()
        // Filtering by MEMBERS drops headers and other labels. The pending members appear in name
        // order.
        assertEquals(listOf("Lena Joseki", "Leo Komi", "Milo Tenuki", "Nia Stone"), texts(pendingList).filter { it in MEMBERS })
        tap(main, main.getString(R.string.checked_in))
        assertShown(main, "Checked in by a leader")
        assertEquals(listOf("Kai Atari", "Pia Sente"), texts(checkedInList(main)).filter { it in MEMBERS })

        // The query "at" matches only Kai Atari among all six members, in either tab.
        shownView(main, SearchBarView::class.java).editText.setText("at")
        waitUntil { "Pia Sente" !in texts(checkedInList(main)) }
        assertEquals(listOf("Kai Atari"), texts(checkedInList(main)).filter { it in MEMBERS })
        tap(main, main.getString(R.string.pending))
        // The query still applies on the pending tab, where no member's name contains "at".
        assertEquals(emptyList<String>(), texts(pendingList).filter { it in MEMBERS })
    }

    /** The list of the attendance screen's second tab. */
    private fun checkedInList(main: MainActivity): View =
        (main.findViewById<ViewPager>(R.id.attendance_viewpager).adapter as HomeViewPagerAdapter).getItem(1).requireView()

    /** The scanner app that [scanScreen] opened reads an attendee's pass. */
    private fun scanPass(scanScreen: QRScanActivity, code: String) {
        // nextStartedActivity is the intent the scan screen sent to the scanner app. Answering it
        // with RESULT_OK and a SCAN_RESULT extra stands in for a read pass.
        val scanner = shadowOf(scanScreen).nextStartedActivity
        shadowOf(scanScreen).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
    }

    private companion object {
        /**
         * These are the seeded members' names, used to pick member rows out of everything else on
         * screen.
         */
        val MEMBERS = setOf("Leo Komi", "Nia Stone", "Kai Atari", "Lena Joseki", "Milo Tenuki", "Pia Sente")
    }
}
