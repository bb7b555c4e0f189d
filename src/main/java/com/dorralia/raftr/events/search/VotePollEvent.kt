package com.dorralia.raftr.events.search

class VotePollEvent(pollOptionPk: Int)
