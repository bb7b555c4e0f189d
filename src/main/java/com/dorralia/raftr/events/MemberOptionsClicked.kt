package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

class MemberOptionsClicked(member: Profile, isRestricted: Boolean)
