package com.dorralia.raftr.events.search

/**
 * 1 filters events, 0 plain posts.
 */
class FilterPostsSearchEvent(val type: Int)
