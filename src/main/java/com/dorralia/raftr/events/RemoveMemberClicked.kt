package com.dorralia.raftr.events

class RemoveMemberClicked(memberId: String)
