// Stand-in for the Places SDK (com.google.android.libraries.places), which can't run here.
package com.google.android.libraries.places.api.model

/** A place near the device. */
class PlaceLikelihood internal constructor(val place: Place)
