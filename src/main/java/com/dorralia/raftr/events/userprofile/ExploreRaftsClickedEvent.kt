/*
 * Declares nothing and takes no arguments.
 */
package com.dorralia.raftr.events.userprofile

class ExploreRaftsClickedEvent
