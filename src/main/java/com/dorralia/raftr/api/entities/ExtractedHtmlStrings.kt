/*
 * Holds a title and message taken from notification HTML; either may be null.
 */
package com.dorralia.raftr.api.entities

data class ExtractedHtmlStrings(val title: String?, val message: String?)
