package com.dorralia.raftr.events

class DemoteMemberClicked(memberId: String)
