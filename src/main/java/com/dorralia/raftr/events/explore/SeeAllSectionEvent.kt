/*
 * Pairs a section with an Int viewType; nothing here restricts which Int values are allowed.
 */
package com.dorralia.raftr.events.explore

import com.dorralia.raftr.api.entities.ExploreSection

class SeeAllSectionEvent(val section: ExploreSection, val viewType: Int)
