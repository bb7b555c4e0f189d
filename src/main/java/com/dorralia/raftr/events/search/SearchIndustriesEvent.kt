/*
 * Carries a non-null query String, like SearchCompaniesEvent.
 */
package com.dorralia.raftr.events.search

class SearchIndustriesEvent(val query: String)
