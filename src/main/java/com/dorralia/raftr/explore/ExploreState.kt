package com.dorralia.raftr.explore

/** What the explore view model hands to its screen; the explore page has no state of its own yet. */
sealed class ExploreState
