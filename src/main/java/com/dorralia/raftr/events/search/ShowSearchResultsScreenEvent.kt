/*
 * Carries a non-null query and an optional searchMode that defaults to null.
 */
package com.dorralia.raftr.events.search

class ShowSearchResultsScreenEvent(val query: String, val searchMode: String? = null)
