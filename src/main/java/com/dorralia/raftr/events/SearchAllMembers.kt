package com.dorralia.raftr.events

class SearchAllMembers(query: String)
