package com.dorralia.raftr.events.search

class StringItemSelectedEvent(item: String)
