// Stand-in for the Places SDK (com.google.android.libraries.places), which can't run here.
package com.google.android.libraries.places.api.model

/** A place with only the fields its request asked for; the others are null. */
class Place internal constructor(
    val id: String?,
    val name: String?,
    val address: String?,
) {
    enum class Field { ID, DISPLAY_NAME, LOCATION, FORMATTED_ADDRESS }
}
