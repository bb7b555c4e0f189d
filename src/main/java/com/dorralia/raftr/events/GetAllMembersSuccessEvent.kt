package com.dorralia.raftr.events

import com.dorralia.raftr.api.entities.Profile

class GetAllMembersSuccessEvent(admins: List<Profile>, members: List<Profile>)
