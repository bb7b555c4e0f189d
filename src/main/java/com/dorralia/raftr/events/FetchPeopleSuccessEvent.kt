package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

class FetchPeopleSuccessEvent(people: List<Profile>?)
