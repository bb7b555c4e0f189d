/*
 * Carries a List of SearchResult that may be null.
 */
package com.dorralia.raftr.events.search

import com.dorralia.raftr.api.entities.SearchResult

class SearchSuccessEvent(val results: List<SearchResult>?)
