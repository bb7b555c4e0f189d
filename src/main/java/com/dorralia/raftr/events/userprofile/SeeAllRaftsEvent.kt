/*
 * Copies its raftsSection argument into the read-only section property.
 */
package com.dorralia.raftr.events.userprofile

class SeeAllRaftsEvent(raftsSection: String) {

    val section: String = raftsSection
}
