/*
 * Declares nothing, so it signals by class alone.
 */
package com.dorralia.raftr.events.userprofile

class OpenSnapchatEvent
