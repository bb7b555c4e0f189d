// Stand-in for the Places SDK (com.google.android.libraries.places), which can't run here.
// Every client answers from the small list of invented places in places.json (stubs resources).
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {
    @JvmStatic
    fun createClient(context: Context): PlacesClient = LocalPlacesClient
}
