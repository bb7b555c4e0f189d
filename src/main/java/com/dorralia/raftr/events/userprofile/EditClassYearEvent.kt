/*
 * Carries one Int classYear that is fixed at construction.
 */
package com.dorralia.raftr.events.userprofile

class EditClassYearEvent(val classYear: Int)
