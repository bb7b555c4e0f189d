/*
 * Carries one Profile reference that may be null.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.Profile

class SharedBySelectedEvent(val profile: Profile?)
