package com.dorralia.raftr.events

class PromoteMemberClicked(memberId: String)
