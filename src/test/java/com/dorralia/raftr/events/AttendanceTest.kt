package com.dorralia.raftr.events

import android.app.Activity
import android.content.Intent
import com.dorralia.raftr.R
import com.dorralia.raftr.activities.QRScanActivity
import com.dorralia.raftr.feeds.allTexts
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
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

    // Job 111
    @Test
    fun adminScansTwoAttendeesPassesOneAfterTheOther() {
        val main = openAs(server, "leo")
        openEvent(main, "Go Puzzle Night")
        tap(main, "View attendees")
        assertShown(main, main.getString(R.string.label_scan_attendee_code))
        tap(main, main.getString(R.string.label_scan_attendee_code))
        val scanScreen = startNext(main, QRScanActivity::class.java)
        scanPass(scanScreen, "https://northfield.example/profile/14004")
        assertShown(scanScreen, main.getString(R.string.checked_in_member, "Lena Joseki"))
        tap(scanScreen, main.getString(R.string.label_continue_scanning))
        scanPass(scanScreen, "https://northfield.example/profile/14005")
        assertShown(scanScreen, main.getString(R.string.checked_in_member, "Milo Tenuki"))
        tap(scanScreen, main.getString(R.string.label_close_camera))
        assertTrue(scanScreen.isFinishing)

        assertEquals(mapOf(14004 to "QR_Scan", 14005 to "QR_Scan"),
            server.checkIns(14001).filterKeys { it in 14004..14005 }.mapValues { it.value["check_in_method"].asString })
        shadowOf(main).receiveResult(scanScreen.intent, shadowOf(scanScreen).resultCode, shadowOf(scanScreen).resultIntent)
        waitUntil { "Lena Joseki" !in allTexts(main) }
        assertTrue(allTexts(main).toString(), "Nia Stone" in allTexts(main) && "Milo Tenuki" !in allTexts(main))
    }

    /** The scanner app that [scanScreen] opened reads an attendee's pass. */
    private fun scanPass(scanScreen: QRScanActivity, code: String) {
        val scanner = shadowOf(scanScreen).nextStartedActivity
        shadowOf(scanScreen).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
    }
}
