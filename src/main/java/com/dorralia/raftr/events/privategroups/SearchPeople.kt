/*
 * Holds a single non-null query String set when constructed.
 */
package com.dorralia.raftr.events.privategroups

class SearchPeople(val query: String)
