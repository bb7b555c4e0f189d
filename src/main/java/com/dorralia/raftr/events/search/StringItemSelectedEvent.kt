/*
 * Carries one non-null String, item, that is fixed at construction.
 */
package com.dorralia.raftr.events.search

class StringItemSelectedEvent(val item: String)
