/*
 * Holds a nullable List of Industry values.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.profile.Industry

class SearchIndustriesSuccessEvent(val industries: List<Industry>?)
