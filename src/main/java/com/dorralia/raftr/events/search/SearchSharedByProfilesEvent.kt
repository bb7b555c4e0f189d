/*
 * Carries one non-null query String fixed at construction.
 */
package com.dorralia.raftr.events.search

class SearchSharedByProfilesEvent(val query: String)
