/*
 * Declares no fields or constructor arguments.
 */
package com.dorralia.raftr.events.search

class LoadMoreSearchResultsEvent
