package com.dorralia.raftr.events

/**
 * Empty marker class; it carries no query text.
 */
class OnSearchBarClicked
