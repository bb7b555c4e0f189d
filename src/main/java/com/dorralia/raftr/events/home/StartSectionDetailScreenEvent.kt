/*
 * Name and URL are both nullable; isExplore defaults to false and section to null.
 */
package com.dorralia.raftr.events.home

import com.dorralia.raftr.api.entities.ExploreSection

class StartSectionDetailScreenEvent(
    val sectionName: String?,
    val sectionUrl: String?,
    val isExplore: Boolean = false,
    val section: ExploreSection? = null,
)
