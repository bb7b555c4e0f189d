/*
 * Carries the single SectionPage that was chosen, non-null.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.SectionPage

class SectionPageSelectedEvent(val sectionPage: SectionPage)
