/*
 * Has no state, so it signals by class alone.
 */
package com.dorralia.raftr.events.welcomeback

class ClearCachedUserEvent
