/*
 * Carries a url String that may be null.
 */
package com.dorralia.raftr.events.userprofile

class UpdateBottomNavigationProfileImageEvent(val url: String?)
