/*
 * An empty class whose class is its only content.
 */
package com.dorralia.raftr.events.userprofile

class ProfileNotFoundEvent
