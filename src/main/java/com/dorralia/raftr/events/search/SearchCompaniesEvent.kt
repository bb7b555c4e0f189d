package com.dorralia.raftr.events.search

class SearchCompaniesEvent(query: String)
