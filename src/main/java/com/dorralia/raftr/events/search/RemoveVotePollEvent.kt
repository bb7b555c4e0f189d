package com.dorralia.raftr.events.search

class RemoveVotePollEvent(pollOptionPk: Int)
