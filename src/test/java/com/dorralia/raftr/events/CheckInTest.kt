package com.dorralia.raftr.events

import android.Manifest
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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    // Job 107
    @Test
    fun checkInByLocationAtTheEventsPlace() {
        standAt(43.0997, -75.1996)
        val main = openAs(server, "nia")
        openEvent(main, "Go Puzzle Night")
        tap(main, main.getString(R.string.check_in))
        tap(main, main.getString(R.string.check_in_with_location))
        waitUntil { server.checkIns(14001).containsKey(14001) }
        assertEquals("Location", server.checkIns(14001)[14001]?.get("check_in_method")?.asString)
        assertShown(main, "You checked in to Go Puzzle Night")
    }
}
