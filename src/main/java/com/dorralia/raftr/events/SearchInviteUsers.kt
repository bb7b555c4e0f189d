package com.dorralia.raftr.events

class SearchInviteUsers(query: String)
