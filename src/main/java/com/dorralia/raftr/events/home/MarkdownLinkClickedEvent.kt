/*
 * Carries the link text as a nullable String, unparsed.
 */
package com.dorralia.raftr.events.home

class MarkdownLinkClickedEvent(val link: String?)
