package com.dorralia.raftr.events.search

class SearchSharedByProfilesEvent(query: String)
