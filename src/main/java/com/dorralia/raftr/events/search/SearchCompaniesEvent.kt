/*
 * Carries one non-null query String set at construction.
 */
package com.dorralia.raftr.events.search

class SearchCompaniesEvent(val query: String)
