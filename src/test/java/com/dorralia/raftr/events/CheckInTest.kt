/*
 * Checks, as Nia (user 14001), that an attendee can check in to an event by location or by
 * scanning the event's code, see their own pass code, and check out by hand, against TestBackend's
 * records. standAt grants location permissions and feeds a GPS fix through Robolectric's
 * LocationManager shadow. scan plays the external scanner's answer and, once the scan screen
 * finishes, hands its result to the main activity. Outcomes are read from server.checkIns, keyed
 * by event pk and then user pk.
 */
package com.dorralia.raftr.events

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.dorralia.raftr.activities.QRScanActivity
import com.dorralia.raftr.main.ui.MainActivity
import org.robolectric.shadows.ShadowLooper
import android.content.Context
import android.location.Location
import android.location.LocationManager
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckInTest {

    @get:Rule
    val server = TestBackend()

    @After
    fun close() = closeAll()

    /** The device stands at [latitude], [longitude], and the app may read it. */
    private fun standAt(latitude: Double, longitude: Double) {
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted so the app's permission checks pass before it
        // reads the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    /** The scanner app the app opened reads [code]; the scan screen hands its answer back to [main]. */
    private fun scan(main: MainActivity, code: String) {
        val scanScreen = startNext(main, QRScanActivity::class.java)
        val scanner = shadowOf(scanScreen).nextStartedActivity
        shadowOf(scanScreen).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        // Runs queued main-thread work so the scan screen has handled the answer before
        // isFinishing is read.
        ShadowLooper.idleMainLooper()
        // Robolectric does not return results by itself, so a finished scan screen's result is
        // passed to main by hand.
        if (scanScreen.isFinishing) shadowOf(main).receiveResult(scanScreen.intent, shadowOf(scanScreen).resultCode, shadowOf(scanScreen).resultIntent)
    }

    // Job 107
    @Test
    fun checkInByLocationAtTheEventsPlace() {
        // About 1.1 km north of the place: the check-in is refused.
        standAt(43.1097, -75.1996)
        val main = openAs(server, "nia")
        openEvent(main, "Go Puzzle Night")
        tap(main, main.getString(R.string.check_in))
        tap(main, main.getString(R.string.check_in_with_location))
        assertShown(main, main.getString(R.string.location_check_in_failed_title))
        // The refusal leaves no record for Nia at event 14001.
        assertEquals(null, server.checkIns(14001)[14001])
        tap(main, main.getString(R.string.ok))

        // Latitude 0.01° lower than the refused fix brings the device back to the place, so this
        // attempt is accepted.
        standAt(43.0997, -75.1996)
        tap(main, main.getString(R.string.check_in))
        tap(main, main.getString(R.string.check_in_with_location))
        waitUntil { server.checkIns(14001).containsKey(14001) }
        // The stored record names Location as the check-in method.
        assertEquals("Location", server.checkIns(14001)[14001]?.get("check_in_method")?.asString)
        assertShown(main, "You checked in to Go Puzzle Night")
    }

    @Test
    fun scanningTheEventsCodeChecksInByQrAndAnotherCodeIsRefused() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Puzzle Night")
        tap(main, main.getString(R.string.check_in))
        tap(main, main.getString(R.string.scan_check_in_code))
        // This code names event 14002 while event 14001 is open, so it is refused and nothing is
        // stored.
        scan(main, "https://northfield.example/event/14002/?mode=CheckIn")
        assertShown(main, main.getString(R.string.wrong_qr_code))
        assertEquals(null, server.checkIns(14001)[14001])

        tap(main, main.getString(R.string.check_in))
        tap(main, main.getString(R.string.scan_check_in_code))
        // The open event's own code checks Nia in, stored with the QR_Scan method.
        scan(main, "https://northfield.example/event/14001/?mode=CheckIn")
        waitUntil { server.checkIns(14001).containsKey(14001) }
        assertEquals("QR_Scan", server.checkIns(14001)[14001]?.get("check_in_method")?.asString)
    }

    // Job 108
    @Test
    fun attendeeSeesTheirOwnPassCode() {
        val main = openAs(server, "nia")
        openEvent(main, "Go Puzzle Night")
        tap(main, main.getString(R.string.check_in))
        // Nia's pass code is the pass_token stored for user 14001 in the backend.
        val token = server.backend.store().all("users").map { it.asJsonObject }.first { it["pk"].asInt == 14001 }["pass_token"].asString
        assertShown(main, main.getString(R.string.your_pass_code, token))
    }

    // Job 109
    @Test
    fun checkOutByHandWhenCheckOutOpens() {
        val main = openAs(server, "nia")
        // Go Endgame Clinic is event 14003, where a check-out button is shown to Nia.
        openEvent(main, "Go Endgame Clinic")
        assertShown(main, main.getString(R.string.label_check_out))
        tap(main, main.getString(R.string.label_check_out))
        // check_out_method appears on Nia's record only once the check-out has landed.
        waitUntil { server.checkIns(14003)[14001]?.has("check_out_method") == true }
        assertEquals("Manual", server.checkIns(14003)[14001]?.get("check_out_method")?.asString)
    }
}
