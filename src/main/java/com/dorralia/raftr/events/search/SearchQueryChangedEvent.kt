/*
 * Carries one non-null query String that is read-only.
 */
package com.dorralia.raftr.events.search

class SearchQueryChangedEvent(val query: String)
