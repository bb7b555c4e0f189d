/*
 * Carries a non-null list of SectionPage items, which may be empty.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.SectionPage

class SectionPagesReceivedEvent(val sectionPages: List<SectionPage>)
