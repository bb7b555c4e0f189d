package com.dorralia.raftr.events

/**
 * Empty marker class; it carries no cursor or page number.
 */
class LoadMoreRequests
