/*
 * Pairs the chosen topic ids, as Strings, with the filter's name.
 */
package com.dorralia.raftr.events.filtertopics

class SaveFilteredTopicsEvent(val selectedIds: List<String>, val filterName: String)
