/*
 * Carries one Int classYear, the same shape as EditClassYearEvent.
 */
package com.dorralia.raftr.events.userprofile

class SearchClassYearEvent(val classYear: Int)
