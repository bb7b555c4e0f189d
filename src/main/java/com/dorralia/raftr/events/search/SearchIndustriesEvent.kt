package com.dorralia.raftr.events.search

class SearchIndustriesEvent(query: String)
