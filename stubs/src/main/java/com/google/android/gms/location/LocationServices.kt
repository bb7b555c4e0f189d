// Stand-in for Google Play services' location API (com.google.android.gms:play-services-location):
// its fused provider needs Google Play services, which can't be had here. This one answers from the
// device's LocationManager (GPS, then network), where a test sets the position as on a device.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        DeviceLocationClient(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}

interface FusedLocationProviderClient {
    val locationAvailability: Task<LocationAvailability>
    val lastLocation: Task<Location?>
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?>
    fun removeLocationUpdates(callback: LocationCallback): Task<Void?>
}

/** The last known position, and updates of it, from the device's providers. */
@SuppressLint("MissingPermission")
private class DeviceLocationClient(private val manager: LocationManager) : FusedLocationProviderClient {
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private fun last(): Location? = PROVIDERS.filter { manager.isProviderEnabled(it) }
        .mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }

    override val locationAvailability: Task<LocationAvailability> get() = Tasks.forResult(LocationAvailability(last() != null))

    override val lastLocation: Task<Location?> get() = Tasks.forResult(last())

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        PROVIDERS.filter { manager.isProviderEnabled(it) }
            .forEach { manager.requestLocationUpdates(it, request.interval, 0f, listener, looper) }
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}

class LocationAvailability(val isLocationAvailable: Boolean)

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

/** How often updates come, in milliseconds, and how precise they are. */
class LocationRequest {
    var interval: Long = 0
    var fastestInterval: Long = 0
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}
