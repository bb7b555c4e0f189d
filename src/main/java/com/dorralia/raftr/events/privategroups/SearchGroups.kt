/*
 * Carries one non-null query String that is read-only after construction.
 */
package com.dorralia.raftr.events.privategroups

class SearchGroups(val query: String)
