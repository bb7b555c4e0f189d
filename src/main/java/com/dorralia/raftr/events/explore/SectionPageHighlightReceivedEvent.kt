/*
 * Carries one non-null ExploreSection as the highlight.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.ExploreSection

class SectionPageHighlightReceivedEvent(val highlight: ExploreSection)
