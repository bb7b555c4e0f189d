/*
 * Carries one Boolean, isFrozen, fixed at construction.
 */
package com.dorralia.raftr.events.raftsettings

class EditRaftFreezeEvent(val isFrozen: Boolean)
